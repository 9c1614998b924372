/*
 * Home panel of the community section, built from XML: it reads the role and email from the
 * hosting Activity's intent, sets up the shared title bar with an exit button, and sends taps on
 * eight entries to other screens. Every launch passes the email and role along. Six entries open
 * MyBlogSixPartActivity with a "type" string that picks the board; my posts and messages open
 * their own activities. The context must be an Activity for the constructor and a CowayActivity
 * for the exit button.
 */
package com.galratec.coway.ui.sociality;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galratec.coway.CowayActivity;
import com.galratec.coway.R;

public class CommunityPageView extends LinearLayout implements View.OnClickListener {
	private Context mContext;
	private View common_title_bar;
	/**
	 * Static, so each new panel overwrites it for every reader. It comes from the "roleFlag" extra
	 * and defaults to 0.
	 */
	public static int ROLEFLAG = 0;
	private String myEmail;

	public CommunityPageView(Context context) {
		this(context, null);
	}

	public CommunityPageView(final Context con, AttributeSet attrs) {
		super(con, attrs);
		mContext = con;

		LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		this.setLayoutParams(lp);
		// This cast fails if the view is inflated with a context that is not an Activity.
		Activity activity = (Activity) con;
		Intent intent = activity.getIntent();
		ROLEFLAG = intent.getIntExtra("roleFlag", 0);
		myEmail = intent.getStringExtra("email");
	}

	@Override
	protected void onFinishInflate() {
		// Child views exist only once inflation has finished, so initView waits until now to look
		// them up.
		super.onFinishInflate();
		initView();
	}

	private void initView() {
		common_title_bar = this.findViewById(R.id.common_title_bar);
		Button right = (Button) findViewById(R.id.btn_right);
		// Clears any icon on the right button so only the exit background and the back text show.
		right.setCompoundDrawables(null, null, null, null);		
		common_title_bar.setBackgroundResource(R.drawable.home_top_bar);
		right.setBackgroundResource(R.drawable.exit_icon_selector);
		right.setText(R.string.back);
		right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((CowayActivity)mContext).backFromWhich();
			}
		});
		Button left = (Button) findViewById(R.id.btn_left);
		left.setVisibility(View.INVISIBLE);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.comunity_main_view);

		title.setText(R.string.sociality);
		findViewById(R.id.supply).setOnClickListener(this);
		findViewById(R.id.request).setOnClickListener(this);
		findViewById(R.id.interaction).setOnClickListener(this);
		findViewById(R.id.technic).setOnClickListener(this);
		findViewById(R.id.community_manage).setOnClickListener(this);
		findViewById(R.id.activity).setOnClickListener(this);
		findViewById(R.id.mypost).setOnClickListener(this);
		findViewById(R.id.messages).setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		Intent intent_type = new Intent();
		intent_type.putExtra("email", myEmail);
		intent_type.putExtra("roleFlag", ROLEFLAG);
		switch (v.getId()) {
		// Type codes do not follow the button order: technic sends "5" and community management
		// sends "4". Only the supply entry adds the "Frist" extra with the value 1.
		case R.id.supply: {
			intent_type.setClass(mContext, MyBlogSixPartActivity.class);
			intent_type.putExtra("type", "1");
			intent_type.putExtra("Frist", 1);
			mContext.startActivity(intent_type);
			break;
		}
		case R.id.request: {
			intent_type.setClass(mContext, MyBlogSixPartActivity.class);
			intent_type.putExtra("type", "2");
			mContext.startActivity(intent_type);
			break;
		}
		case R.id.interaction: {
			intent_type.setClass(mContext, MyBlogSixPartActivity.class);
			intent_type.putExtra("type", "3");
			mContext.startActivity(intent_type);
			break;
		}
		case R.id.technic: {
			intent_type.setClass(mContext, MyBlogSixPartActivity.class);
			intent_type.putExtra("type", "5");
			mContext.startActivity(intent_type);
			break;
		}
		case R.id.community_manage: {
			intent_type.setClass(mContext, MyBlogSixPartActivity.class);
			intent_type.putExtra("type", "4");
			mContext.startActivity(intent_type);
			break;
		}
		case R.id.activity: {
			intent_type.setClass(mContext, MyBlogSixPartActivity.class);
			intent_type.putExtra("type", "6");
			mContext.startActivity(intent_type);
			break;
		}
		case R.id.mypost: {
			intent_type.setClass(mContext, MyBolgActivity.class);
			mContext.startActivity(intent_type);
			break;
		}
		case R.id.messages: {
			intent_type.setClass(mContext, MessageBoxActivity.class);
			mContext.startActivity(intent_type);
			break;
		}

		default:
			break;
		}
	}
}
