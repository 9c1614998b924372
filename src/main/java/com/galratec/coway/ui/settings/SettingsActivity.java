/*
 * Entry screen for the settings area that opens one of five settings pages from its buttons. Each
 * page is started through a private helper that copies the account email into the intent, so every
 * page's base class opens the same per-account preference store. Back closes this screen, and the
 * title bar skin comes from the base class on resume.
 */
package com.galratec.coway.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galratec.coway.R;

public class SettingsActivity extends BaseSettingActivity implements View.OnClickListener {
	private TextView tvTitle;
	private Button btnBack;
	private Button btnUrgencyContact, btnSafeModule, btnSkinSwitch, btnRemindMean, btnSearchBound;
	private Intent localIntent;

	/**
	 * Overload taking a target class; it builds the intent and adds the email before calling the
	 * framework startActivity.
	 */
	private void startActivity(Class<?> cls) {
		localIntent = new Intent(SettingsActivity.this, cls);
		// Without this extra the opened page would read a different preference store, since the
		// base class keys the store on this email.
		localIntent.putExtra("email", email);
		startActivity(localIntent);
	}

	@Override
	public void onClick(View view) {
		// Button ids map one to one to target pages; any other view falls through and does
		// nothing.
		switch (view.getId()) {
		case R.id.btnUergencyContact:
			startActivity(UrgencyContactActivity.class);
			break;

		case R.id.btnSafeModule:
			startActivity(SafeMoudleActivity.class);
			break;

		case R.id.btnSkinSwitch:
			startActivity(SkinSwitchActivity.class);
			break;

		case R.id.btnRemindMean:
			startActivity(RemindMeanActivity.class);
			break;
		case R.id.btnSearchBound:
			startActivity(SearchBoundActivity.class);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_main);

		btnBack = (Button) findViewById(R.id.btn_left);
		btnBack.setText(R.string.back);
		// Back uses its own listener, so onClick above never sees btn_left.
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
		tvTitle = (TextView) findViewById(R.id.title);
		tvTitle.setText(R.string.setting);

		btnUrgencyContact = (Button) findViewById(R.id.btnUergencyContact);
		btnUrgencyContact.setOnClickListener(this);
		btnSafeModule = (Button) findViewById(R.id.btnSafeModule);
		btnSafeModule.setOnClickListener(this);
		btnSkinSwitch = (Button) findViewById(R.id.btnSkinSwitch);
		btnSkinSwitch.setOnClickListener(this);
		btnRemindMean = (Button) findViewById(R.id.btnRemindMean);
		btnRemindMean.setOnClickListener(this);
		btnSearchBound = (Button) findViewById(R.id.btnSearchBound);
		btnSearchBound.setOnClickListener(this);
	}
}
