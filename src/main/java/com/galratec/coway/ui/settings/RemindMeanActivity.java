/*
 * Shows the three reminder switches (sound, vibrate, online/offline) and keeps them in step with
 * the preference store. Each switch is loaded from the store in onCreate, and every later change
 * is written straight back through onCheckedChanged. Tapping the row around a switch flips the
 * box, which in turn fires the checked listener, so rows and boxes take the same save path.
 */
package com.galratec.coway.ui.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galratec.coway.R;

public class RemindMeanActivity extends BaseSettingActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	private TextView tvTitle;
	private Button btnBack;
	private RelativeLayout rlSoundMean, rlVibrateMean, rlOnOffLine;
	private CheckBox cbSoundRemind, cbVibrateRemind, cbOnOffLine;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remind_mean);

		btnBack = (Button) findViewById(R.id.btn_left);
		btnBack.setText(R.string.back);
		// Back only closes this screen; settings are already saved on each toggle, so there is
		// nothing to commit here.
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
		tvTitle = (TextView) findViewById(R.id.title);
		tvTitle.setText(R.string.remind_mean_setting);

		rlSoundMean = (RelativeLayout) findViewById(R.id.rlSoundMean);
		rlSoundMean.setOnClickListener(this);
		rlVibrateMean = (RelativeLayout) findViewById(R.id.rlVibrateMean);
		rlVibrateMean.setOnClickListener(this);
		rlOnOffLine = (RelativeLayout) findViewById(R.id.rlOnOffLine);
		rlOnOffLine.setOnClickListener(this);

		cbSoundRemind = (CheckBox) findViewById(R.id.cbSoundMean);
		// The listener is attached before setChecked, so loading the stored value fires
		// onCheckedChanged once and writes that same value back.
		cbSoundRemind.setOnCheckedChangeListener(this);
		cbSoundRemind.setChecked(spf.getSoundRemind());
		cbVibrateRemind = (CheckBox) findViewById(R.id.cbVibrateMean);
		cbVibrateRemind.setOnCheckedChangeListener(this);
		cbVibrateRemind.setChecked(spf.getVibrateRemind());
		cbOnOffLine = (CheckBox) findViewById(R.id.cbOnOffLine);
		cbOnOffLine.setOnCheckedChangeListener(this);
		cbOnOffLine.setChecked(spf.getOnOffLineRemind());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlSoundMean:
			// Flipping the box is enough to persist the change, because setChecked notifies
			// onCheckedChanged below.
			cbSoundRemind.setChecked(!cbSoundRemind.isChecked());
			break;

		case R.id.rlVibrateMean:
			cbVibrateRemind.setChecked(!cbVibrateRemind.isChecked());
			break;

		case R.id.rlOnOffLine:
			cbOnOffLine.setChecked(!cbOnOffLine.isChecked());
			break;

		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Dispatches on the checkbox id rather than on the row, so both a direct tap on the box
		// and a row tap end up here.
		switch (buttonView.getId()) {
		case R.id.cbSoundMean:
			spf.setSoundRemind(isChecked);
			break;

		case R.id.cbVibrateMean:
			spf.setVibrateRemind(isChecked);
			break;

		case R.id.cbOnOffLine:
			spf.setOnOffLineRemind(isChecked);
			break;

		default:
			break;
		}
	}
}
