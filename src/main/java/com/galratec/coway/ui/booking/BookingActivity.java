/*
 * Shows the booking menu for one user and sends them on to three booking screens. onCreate reads
 * the email and the passenger/driver role from the intent extras and keeps them in fields. onClick
 * copies both values unchanged into every intent it starts, so each screen it opens sees the same
 * identity. The left title button closes this screen, and the right one is hidden.
 */
package com.galratec.coway.ui.booking;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galratec.coway.R;
import com.galratec.coway.ui.settings.BaseSettingActivity;

/**
 * 包车Activity
 * 
 */
public class BookingActivity extends BaseSettingActivity implements
		View.OnClickListener {
	/**
	 * 拼车伙伴
	 */
	private LinearLayout partner;
	/**
	 * 查看常用线路
	 */
	private LinearLayout usualRoute;
	/**
	 * 设置常用线路
	 */
	private LinearLayout setRoute;
	/**
	 * 邮箱
	 */
	private String email = "";
	/**
	 * 是否为乘客
	 */
	private boolean isPassenger = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.booking);
		// getStringExtra returns null when the extra is absent, so the empty default is then
		// replaced by null, and that null is forwarded.
		email = getIntent().getStringExtra("email");
		// A missing role extra counts as passenger (true).
		isPassenger = getIntent().getBooleanExtra("role", true);
		initView();
	}

	/**
	 *初始化控件
	 */
	private void initView() {
		Button back = (Button) findViewById(R.id.btn_left);
		back.setText(R.string.back);
		back.setOnClickListener(this);
		// INVISIBLE rather than GONE keeps the button's space, so the title stays where the layout
		// puts it.
		findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.title)).setText(R.string.booking);

		partner = (LinearLayout) findViewById(R.id.partner);
		usualRoute = (LinearLayout) findViewById(R.id.usual_route);
		setRoute = (LinearLayout) findViewById(R.id.add_route);

		partner.setOnClickListener(this);
		usualRoute.setOnClickListener(this);
		setRoute.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// Both extras are added before the clicked view is known; for the back button this intent
		// is simply never used.
		Intent intent = new Intent();
		intent.putExtra("email", email);
		intent.putExtra("role", isPassenger);
		switch (v.getId()) {
		case R.id.partner:
			intent.setClass(this, PartnerActivity.class);
			startActivity(intent);
			break;
		case R.id.usual_route:
			intent.setClass(this, UsualRouteActivity.class);
			startActivity(intent);
			break;
		case R.id.add_route:
			intent.setClass(this, SetUsualRouteActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_left:
			finish();
			break;
		default:
			break;
		}
	}
}
