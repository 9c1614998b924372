/*
 * Lets the user pick one of three title-bar skins: each skin button stores its number 1 to 3
 * through the base class's spf and then repaints this screen's title bar with the drawable that
 * SharedPreferenceUtils maps that number to. The back button finishes the screen.
 */
package com.galratec.coway.ui.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galratec.coway.R;

public class SkinSwitchActivity extends BaseSettingActivity implements
		View.OnClickListener {
	private Button btnBack;
	private TextView tvTitle;
	private RelativeLayout common_title_bar;
	private Button skin1, skin2, skin3;
	/**
	 * skin_id holds the chosen skin number that is saved; skinId holds the drawable resource id
	 * read back from getSkinId.
	 */
	private int skinId, skin_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.skin_switch);
		btnBack = (Button) findViewById(R.id.btn_left);
		btnBack.setOnClickListener(this);
		btnBack.setText(R.string.back);
		((Button) findViewById(R.id.btn_right)).setVisibility(View.INVISIBLE);
		tvTitle = (TextView) findViewById(R.id.title);
		tvTitle.setText(R.string.skin_setting);
		common_title_bar = (RelativeLayout) findViewById(R.id.common_title_bar);

		skin1 = (Button) findViewById(R.id.skin1);
		skin1.setOnClickListener(this);
		skin2 = (Button) findViewById(R.id.skin2);
		skin2.setOnClickListener(this);

		skin3 = (Button) findViewById(R.id.skin3);
		skin3.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.skin1:
			skin_id = 1;
			spf.setSkinId(skin_id);
			setCommonTitleBarBackground();
			break;
		case R.id.skin2:
			skin_id = 2;
			spf.setSkinId(skin_id);
			setCommonTitleBarBackground();
			break;
		case R.id.skin3:
			skin_id = 3;
			spf.setSkinId(skin_id);
			setCommonTitleBarBackground();
			break;
		}

	}

	private void setCommonTitleBarBackground() {
		// Reads back rather than mapping skin_id locally, so this screen shows the same drawable
		// any other screen gets from getSkinId.
		skinId = spf.getSkinId();
		skinId = skinId == 0 ? R.drawable.arrow_down_selector : skinId;
		common_title_bar.setBackgroundDrawable(getResources().getDrawable(
				skinId));
	}
}
