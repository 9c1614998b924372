/*
 * Base screen for the settings pages, which opens the preference store for the account whose email
 * arrives in the launching intent and tints the shared title bar from that store's skin on every
 * resume.
 */
package com.galratec.coway.ui.settings;

import android.os.Bundle;
import android.view.View;

import com.galratec.coway.R;
import com.galratec.coway.comm.BaseBackgroudActivity;

public class BaseSettingActivity extends BaseBackgroudActivity {
	private View titleBar;
	protected SharedPreferenceUtils spf;
	protected String email;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each settings screen forwards this "email" extra to the next, so all of them read and
		// write the same per-account preferences.
		email = getIntent().getStringExtra("email");
		spf = SharedPreferenceUtils.getIntance(this, email);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The layout set by the subclass must contain common_title_bar, since the view is used
		// without a null check whenever spf exists.
		titleBar = findViewById(R.id.common_title_bar);
		if (spf!=null) {
			titleBar.setBackgroundResource(spf.getSkinId());
		}
	}

}
