/*
 * Lets the user choose how an alarm is sent (short message, phone, pinyou) and set two minute
 * values, a delay before alarming and a parking overtime limit. Summary rows on the screen are
 * rebuilt from the preference store by the init...View methods, which share one StringBuffer and
 * must not run at the same time. Minute values are edited in one reusable dialog whose +/- buttons
 * and text field share the key field to decide which preference is written. A contact mean can
 * only be saved when a matching contact exists; onResume recomputes that from the store each time
 * the screen returns.
 */
package com.galratec.coway.ui.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galratec.coway.R;

public class SafeMoudleActivity extends BaseSettingActivity implements View.OnClickListener {
	private LinearLayout llUserInitiactiveAlarm, llDelayAlarm, llParkingOvertime, llWayAbnormity, dialogLayout;
	private TextView tvAlarmMean, tvDelayAlarmTime, tvParkingOvertime, tvTitle, tvUnit;
	private Button btnBack, btnAdd, btnMinus;
	private EditText etNumber;
	private StringBuffer sb;
	private Dialog dialog;
	private ListView lv;
	/**
	 * Checked state for the multi-choice dialog, indexed 0 short message, 1 phone, 2 pinyou, the
	 * same order the positive button reads back.
	 */
	private boolean[] is_contact_mean = new boolean[3];
	private int delay_alarm_time, parking_over_time, abnormity_way, number;
	/**
	 * Preference key the open minute dialog writes to; set just before createDialog so the text
	 * watcher stores the right value.
	 */
	private String key;
	private boolean isSetShortMessageAvailable = false, isSetPhoneAvailable = false, isSetPinyouAvailable = false;

	/**
	 * The list view is captured after create() so the positive button can read the final checked
	 * positions instead of tracking each click.
	 */
	private void createAlarmMeanDialog() {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.choosecontactmean)
				.setMultiChoiceItems(R.array.contact_means, is_contact_mean, new DialogInterface.OnMultiChoiceClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {

					}
				}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clears any list left from a previous confirmation before collecting new
						// names.
						if (sbToastInformation.length() > 0) {
							sbToastInformation.delete(0, sbToastInformation.length());
						}
						// A mean is saved only when a contact for it exists; otherwise its name is
						// queued for the toast and its preference is left unchanged.
						boolean isChecked = lv.getCheckedItemPositions().get(0);
						if (isSetShortMessageAvailable) {
							spf.setShortMessageMean(isChecked);
							is_contact_mean[0] = isChecked;
						} else {
							if (isChecked) {
								sbToastInformation.append(getString(R.string.shortmessage) + ",");
							}
						}
						isChecked =lv.getCheckedItemPositions().get(1);
						if (isSetPhoneAvailable) {
							spf.setPhoneMean(isChecked);
							is_contact_mean[1] = isChecked;
						} else {
							if (isChecked) {
								sbToastInformation.append(getString(R.string.phone) + ",");
							}
						}

						isChecked = lv.getCheckedItemPositions().get(2);
						if (isSetPinyouAvailable) {
							spf.setPinyouMean(isChecked);
							is_contact_mean[2] = isChecked;
						} else {
							if (isChecked) {
								sbToastInformation.append(getString(R.string.pinyou) + ",");
							}
						}
						if (sbToastInformation.length() > 0) {
							// Removes the trailing comma; for example checking phone and pinyou
							// with neither contact set gives "phone,pinyou," and then
							// "phone,pinyou".
							sbToastInformation.delete(sbToastInformation.length() - 1, sbToastInformation.length());
							Toast.makeText(
									SafeMoudleActivity.this,
									Html.fromHtml(getString(R.string.please_set_relative_contacts,
											sbToastInformation.toString())), Toast.LENGTH_LONG).show();
						}
						// Reloads is_contact_mean from the store, which also unticks any unsaved
						// mean before the dialog is next opened.
						initAlarmMeanView();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						initAlarmMeanView();
						dialog.dismiss();
					}
				}).create();
		lv = dialog.getListView();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Fills the shared dialog with a title, unit and starting value, then shows it; tvTitle here
	 * points at the dialog's title view because onCreate reassigns it.
	 */
	private void createDialog(String title, String unit, int defaultValue) {
		tvTitle.setText(title);
		tvUnit.setText(unit);
		etNumber.setText(String.valueOf(defaultValue));

		etNumber.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					// Text that fails to parse, such as an empty field, throws and is ignored, so
					// nothing is stored until a whole number appears.
					int num = Integer.parseInt(etNumber.getText().toString());
					// Only values from 0 to 99 are kept; the summaries are refreshed right after
					// so the screen shows the new value at once.
					if (num >= 0 && num <= 99) {
						SharedPreferenceUtils.setValue(key, num);
						initDelayAlarmView();
						initOffsetDistanceView();
						initParkingOvertimeView();
					}
				} catch (Exception e) {

				}
			}
		});

		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Rebuilds the contact-mean summary from the store and resyncs is_contact_mean, so the dialog
	 * opens with the saved choices.
	 */
	private void initAlarmMeanView() {
		sb.delete(0, sb.length());
		is_contact_mean[0] = spf.getShortMessageMean();
		is_contact_mean[1] = spf.getPhoneMean();
		is_contact_mean[2] = spf.getPinyouMean();
		if (is_contact_mean[0]) {
			sb.append(getResources().getString(R.string.shortmessage)).append(getString(R.string.contact_seperator));

		}
		if (is_contact_mean[1]) {
			sb.append(getResources().getString(R.string.phone)).append(getString(R.string.contact_seperator));

		}
		if (is_contact_mean[2]) {
			sb.append(getResources().getString(R.string.pinyou)).append(getString(R.string.contact_seperator));
		}
		if (sb.length() > 0) {
			// Drops the last character appended, cutting the trailing separator; with no mean
			// chosen the prompt text is shown instead.
			tvAlarmMean.setText(sb.subSequence(0, sb.length() - 1));
		} else {
			tvAlarmMean.setText(R.string.choosecontactmean);
		}
	}

	private StringBuffer sbToastInformation = new StringBuffer();

	private void initDelayAlarmView() {
		sb.delete(0, sb.length());
		delay_alarm_time = spf.getDelayAlarmTime();
		sb.append(String.valueOf(delay_alarm_time)).append(getResources().getString(R.string.minute));
		// A delay of 0 minutes is shown as the function being off; any other value shows it as on.
		if (delay_alarm_time == 0) {
			sb.append(getResources().getString(R.string.functionOff));
		} else {
			sb.append(getResources().getString(R.string.functionOn));
		}
		tvDelayAlarmTime.setText(sb.toString());
	}

	private void initOffsetDistanceView() {
		sb.delete(0, sb.length());
		// Builds the offset distance text with a kilometer or mile unit taken from the store and
		// an on or off label for zero or nonzero.
		abnormity_way = spf.getOffsetDistance();
		sb.append(String.valueOf(abnormity_way));
		if (spf.getKiloMeterOrMile()) {
			sb.append(getString(R.string.kilometer));
		} else {
			sb.append(getString(R.string.mile));
		}
		if (abnormity_way == 0) {
			sb.append(getString(R.string.functionOff));
		} else {
			sb.append(getString(R.string.functionOn));
		}
	}

	private void initParkingOvertimeView() {
		sb.delete(0, sb.length());
		parking_over_time = spf.getParkingOvertime();
		sb.append(String.valueOf(parking_over_time)).append(getString(R.string.minute));
		if (parking_over_time == 0) {
			sb.append(getString(R.string.functionOff));
		} else {
			sb.append(getString(R.string.functionOn));
		}
		tvParkingOvertime.setText(sb.toString());
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.btnAdd:
			// An emptied field counts as 0, the lowest value the dialog keeps.
			number = TextUtils.isEmpty(etNumber.getText()) ? 0 : Integer.parseInt(etNumber.getText().toString());
			// Post-increment clamps at 99: from 98 the test 98 < 99 passes and number is already
			// 99; from 99 the test fails and 99 is kept.
			number = ((number++ < 99) ? number : 99);
			// Setting the text triggers the dialog's text watcher, which stores the value under
			// key.
			etNumber.setText(String.valueOf(number));
			break;

		case R.id.btnMinus:
			number = TextUtils.isEmpty(etNumber.getText()) ? 0 : Integer.parseInt(etNumber.getText().toString());
			// Mirror of the add case, clamped at 0: from 5 the test passes and gives 4; from 0 the
			// test fails and 0 is kept.
			number = ((number-- > 0) ? number : 0);
			etNumber.setText(String.valueOf(number));
			break;

		case R.id.btn_left:
			finish();
			break;

		case R.id.llDelayAlarm:
			delay_alarm_time = spf.getDelayAlarmTime();
			key = "delay_alarm_time";
			createDialog(getString(R.string.delay_alarm), getString(R.string.minute), delay_alarm_time);
			break;

		case R.id.llParkingOvertime:
			parking_over_time = spf.getParkingOvertime();
			key = "parking_over_time";
			createDialog(getString(R.string.stop_over_time), getString(R.string.minute), parking_over_time);
			break;
		// Among the views registered with this listener, only the user-initiated alarm row reaches
		// this branch.
		default:
			// With no contact of any kind, choosing a mean is pointless, so the user is offered a
			// jump to the contact screen instead.
			if (!isSetPhoneAvailable && !isSetPinyouAvailable && !isSetShortMessageAvailable) {
				new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.remind)
						.setMessage(Html.fromHtml(getString(R.string.un_set_any_ungercy_contact)))
						.setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(SafeMoudleActivity.this, UrgencyContactActivity.class);
								// Forwards the account email so the contact screen opens the same
								// preference store.
								intent.putExtra("email", getIntent().getStringExtra("email"));
								startActivity(intent);
							}
						}).show();
			} else {
				createAlarmMeanDialog();
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.safe_module);
		btnBack = (Button) findViewById(R.id.btn_left);
		btnBack.setText(R.string.back);
		btnBack.setOnClickListener(this);
		findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
		tvTitle = (TextView) findViewById(R.id.title);
		tvTitle.setText(R.string.safe_module_setting);

		llUserInitiactiveAlarm = (LinearLayout) findViewById(R.id.llUserInitiactiveAlarm);
		llUserInitiactiveAlarm.setOnClickListener(this);
		llDelayAlarm = (LinearLayout) findViewById(R.id.llDelayAlarm);
		llDelayAlarm.setOnClickListener(this);
		llParkingOvertime = (LinearLayout) findViewById(R.id.llParkingOvertime);
		llParkingOvertime.setOnClickListener(this);

		tvAlarmMean = (TextView) findViewById(R.id.tvAlarmMean);
		tvDelayAlarmTime = (TextView) findViewById(R.id.tvDelayAlarmTime);
		tvParkingOvertime = (TextView) findViewById(R.id.tvParkingOvertime);

		// Must exist before the init...View calls, which all clear and refill it.
		sb = new StringBuffer();
		initDelayAlarmView();
		initParkingOvertimeView();
		initOffsetDistanceView();

		dialogLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.setting_dialog_layout, null);
		btnAdd = (Button) dialogLayout.findViewById(R.id.btnAdd);
		btnAdd.setOnClickListener(this);
		btnMinus = (Button) dialogLayout.findViewById(R.id.btnMinus);
		btnMinus.setOnClickListener(this);
		etNumber = (EditText) dialogLayout.findViewById(R.id.etNumber);
		// Reassigns tvTitle from the screen title, already set above, to the dialog's title view
		// used by createDialog.
		tvTitle = (TextView) dialogLayout.findViewById(R.id.title);
		tvUnit = (TextView) dialogLayout.findViewById(R.id.tvUnit);

		// Built once and reused for both minute settings; createDialog only changes its texts
		// before showing it.
		dialog = new Dialog(this, R.style.Transparent);
		dialog.setContentView(dialogLayout);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A mean counts as available when any of its contact slots is non-empty; computed on
		// resume so contacts added on another screen take effect on return.
		isSetShortMessageAvailable = !TextUtils.isEmpty(spf.getShortMessageContact1())
				|| !TextUtils.isEmpty(spf.getShortMessageContact2());
		isSetPhoneAvailable = !TextUtils.isEmpty(spf.getPhoneContact());
		isSetPinyouAvailable = !TextUtils.isEmpty(spf.getPinyouContact1())
				|| !TextUtils.isEmpty(spf.getPinyouContact2());
		// Runs after the flags are set so the summary reflects the current store each time the
		// screen resumes.
		initAlarmMeanView();
	}
}
