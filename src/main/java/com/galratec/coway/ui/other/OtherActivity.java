/*
 * Shows one of three pages as an embedded child activity inside the content layout, below a row of
 * tab labels. A tab click copies that tab's text into the title bar and calls switchActivity with
 * the tab's index. switchActivity then highlights the tab and replaces the child view. onStop
 * posts a notification through Util when the app has gone to the background, and onResume cancels
 * notification 1.
 */
package com.galratec.coway.ui.other;

import android.app.ActivityGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galratec.coway.MainApplication;
import com.galratec.coway.R;
import com.galratec.coway.util.Util;

public class OtherActivity extends ActivityGroup implements View.OnClickListener {

	private Button back;
	private TextView title;
	private TextView tvAboutPinyou;
	private TextView tvUsehelp;
	private LinearLayout content;
	private TextView tvSaterule;
	private NotificationManager notificationManager;
	public MainApplication mApplication;
	/**
	 * Order must match switchActivity: index 0, 1 and 2 are the about, help and safety-rule tabs.
	 */
	private int[] textView = { R.id.tbAboutPinyou, R.id.tvUsehelp,
			R.id.tvSaterule };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.others);
		mApplication = (MainApplication) getApplication();
		initView();
	}

	private void initView() {
		back = (Button) findViewById(R.id.btn_left);
		back.setText(R.string.back);
		back.setOnClickListener(this);
		findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
		title = (TextView) findViewById(R.id.title);
		tvAboutPinyou = (TextView) findViewById(R.id.tbAboutPinyou);
		tvAboutPinyou.setOnClickListener(this);
		tvUsehelp = (TextView) findViewById(R.id.tvUsehelp);
		tvUsehelp.setOnClickListener(this);
		tvSaterule = (TextView) findViewById(R.id.tvSaterule);
		tvSaterule.setOnClickListener(this);
		content = (LinearLayout) findViewById(R.id.content);
		title.setText(tvAboutPinyou.getText());
		// Page 0 opens first, matching the title set above.
		switchActivity(0);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			super.onBackPressed();
			break;
		case R.id.tbAboutPinyou:
			title.setText(tvAboutPinyou.getText());
			switchActivity(0);
			break;
		case R.id.tvUsehelp:
			title.setText(tvUsehelp.getText());
			switchActivity(1);
			break;
		case R.id.tvSaterule:
			title.setText(tvSaterule.getText());
			switchActivity(2);
			break;
		}

	}

	/**
	 * Gives the tab at index id an opaque RGB 249, 201, 63 background and clears every other tab's
	 * background; an id outside 0 to 2 clears all of them.
	 */
	private void setBackGroundColor(int id) {
		for (int i = 0; i < textView.length; i++) {
			if (i == id) {
				findViewById(textView[i]).setBackgroundColor(
						Color.argb(255, 249, 201, 63));
				continue;
			}
			findViewById(textView[i]).setBackgroundDrawable(null);
		}
	}

	/**
	 * 切换Root_Activity
	 * 
	 * @param id
	 */
	private void switchActivity(int id) {
		// Removing the previous decor view first leaves only one child on screen, and reusing the
		// id subActivity keeps the local activity manager to a single embedded page.
		content.removeAllViews();
		setBackGroundColor(id);
		Intent intent = new Intent();
		switch (id) {
		case 0: {
			intent.setClass(OtherActivity.this, AboutCowayActivity.class);
			break;
		}
		case 1: {
			intent.setClass(OtherActivity.this, UserhelpActivity.class);
			break;
		}
		case 2: {
			intent.setClass(OtherActivity.this, UserSafetyRuleActivity.class);
			// This extra makes the child hide its own title bar, since this screen already shows
			// one.
			intent.putExtra(UserSafetyRuleActivity.PROTOCAL,
					UserSafetyRuleActivity.USERSATYRULEPROTOCAL);
			break;
		}

		}
		Window window = getLocalActivityManager().startActivity("subActivity",
				intent);
		content.addView(window.getDecorView(), new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (Util.isAppOnBackground(this)) {
			notificationManager = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Util.backgroudNotification(this, mApplication, notificationManager);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// notificationManager is assigned only in onStop, so nothing is cancelled before the app
		// has first gone to the background.
		if (notificationManager != null) {
			notificationManager.cancel(1);
		}
	}

}
