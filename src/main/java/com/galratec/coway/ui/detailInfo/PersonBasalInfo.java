/*
 * Shows and edits a person's basic details (birthday, derived star sign, hobbies, traits, ID card
 * number, phone number, address) for the email passed in the intent. onCreate wires the views and
 * starts a load request with code 401, and setData fills the fields from the JSON reply. The right
 * button toggles into edit mode and then calls saveInfo, which validates the input and sends a
 * code 402 update. The base class's setOnPreExecute, setOnPostExecute and dealAllFailed callbacks
 * route replies back here by code. When the intent's flag is not 101, the phone and ID numbers are
 * masked and the edit button is hidden.
 */
package com.galratec.coway.ui.detailInfo;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galratec.coway.R;
import com.galratec.coway.comm.BaseAsyncActivity;
import com.galratec.coway.ui.common.EditTextView;
import com.galratec.coway.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonBasalInfo extends BaseAsyncActivity {

	private Button btnRight;
	private EditText birthday;
	private EditTextView hobbies, characters, IDCardNum, phoneNum, address;
	private EditTextView constellation;
	private View waitView;
	private ProgressBar progressBar;
	private TextView waitText;
	/**
	 * False means view mode. The first tap on btnRight sets it to true, and only a successful 402
	 * reply sets it back to false.
	 */
	private boolean isEdit = false;
	private String email;
	/**
	 * Read from the intent, with 101 as the default when the extra is absent. Only 101 allows
	 * editing and shows the full phone and ID numbers.
	 */
	private int flag;
	private void initAsyncView() {
		waitView = findViewById(R.id.wait);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		waitText = (TextView) findViewById(R.id.warm_text);
		// After a failed load, the wait text becomes a retry button that reruns the load request.
		waitText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getAsyncTask();
			}
		});
	}

	/**
	 * Makes btnRight unclickable while loading, so edit mode cannot start before the fields are
	 * filled.
	 */
	private void getDateIng() {
		btnRight.setClickable(false);
		progressBar.setVisibility(View.VISIBLE);
		waitText.setText(R.string.read_data);
	}

	/**
	 * Leaves the wait view covering the screen and keeps btnRight unclickable, so tapping the text
	 * is the only way forward.
	 */
	private void getDateFail() {
		progressBar.setVisibility(View.GONE);
		waitText.setText("获取数据失败\n点此刷新！");
	}

	/**
	 * Runs only after setData has filled every field. Hiding waitView is what reveals the form.
	 */
	private void getDateSucceed() {
		btnRight.setClickable(true);
		waitView.setVisibility(View.GONE);
	}
	
	/**
	 * The key array is paired by position with the values given to execute. Code 401 selects the
	 * load branch in the three callbacks.
	 */
	public void getAsyncTask() {
		AsyncHandle asyncHandle = getAsyncTask(new String[] { "email" }, 401,
				"userPersonalInfor");
		asyncHandle.execute(email);
	}

	/**
	 * The reply must contain every key read here, or getString throws and setData stops partway.
	 * The star sign is recomputed from the birthday text instead of being read from the reply.
	 */
	public void setData(String result) throws JSONException {
		JSONObject jObject = new JSONObject(result);
		birthday.setText(jObject.getString("birthday"));
		constellation.setEditText(getConstellation(birthday.getText()
				.toString()));
		hobbies.setEditText(jObject.getString("hobbies"));
		characters.setEditText(jObject.getString("specially"));
		String phoneNumStr = jObject.getString("phoneNum");
		String IDCardStr = jObject.getString("IDcard");
		
		// Masking happens only for display, so a masked value is never sent back, because the edit
		// button is hidden in that case.
		if (flag != 101) {
			phoneNumStr = getParticularString(phoneNumStr);
			IDCardStr = getParticularString(IDCardStr);
		}
		phoneNum.setEditText(phoneNumStr);
		IDCardNum.setEditText(IDCardStr);
		address.setEditText(jObject.getString("address"));
		getDateSucceed();
	}

	/**
	 * Keeps the first three characters and replaces every later one with '*'. For example,
	 * "13812345678" (11 characters) becomes "138" followed by 8 stars. Input of three characters
	 * or fewer comes back unchanged.
	 */
	private String getParticularString(String value) {// 把电话号码和身份证设置成特定的字符串

		String masked = "";
		for (int i = 0; i < value.length(); i++) {
			if (i >= 3) {
				masked += "*";
			} else {
				masked += value.charAt(i);
			}
		}
		return masked;
	}

	/**
	 * The birthday EditText is switched directly because it opens a date picker rather than taking
	 * typed input.
	 */
	private void isEditInfo(boolean isEdit) {
		birthday.setClickable(isEdit);
		birthday.setFocusable(isEdit);
		birthday.setEnabled(isEdit);

		constellation.setEditEnabled(false);// 星座不可编辑
		hobbies.setEditEnabled(isEdit);
		characters.setEditEnabled(isEdit);
		IDCardNum.setEditEnabled(isEdit);
		phoneNum.setEditEnabled(isEdit);
		address.setEditEnabled(isEdit);

		// Moves focus to the always-disabled star sign field, so no editable field is left focused
		// after the mode changes.
		constellation.requestFocus();
	}

	/**
	 * Checks run in order (phone, then ID, then birthday). The first failure shows a toast and
	 * sends nothing. The ID must be 15 digits, or 18 characters whose last one is a digit, x or X.
	 * An empty birthday is accepted.
	 */
	private void saveInfo() {
		String IDString = IDCardNum.getText();
		String phoneStr = phoneNum.getText();
		String birthdayStr = birthday.getText().toString();
		// Both strings are zero-padded "yyyy-MM-dd", so compareTo orders them by date.
		// "2000-05-01" is less than "2024-01-01", and a birthday equal to today is rejected.
		String currentDate = DateFormat.format("yyyy-MM-dd", System.currentTimeMillis()).toString();	//获得当前的时间

		// Requires exactly 11 digits, the first being 1.
		if (!phoneStr.matches("1[\\d]{10}")) {
			Toast.makeText(PersonBasalInfo.this,
					getString(R.string.phone_format_erroe), Toast.LENGTH_SHORT)
					.show();
		} else if (!IDString.matches("(\\d{15})(\\d\\d[0-9xX])?")) {
			Toast.makeText(PersonBasalInfo.this,
					getString(R.string.ID_format_erroe), Toast.LENGTH_SHORT)
					.show();
		} else if (!birthdayStr.equals("") && birthdayStr.compareTo(currentDate) >= 0) {
			Toast.makeText(PersonBasalInfo.this, "生日填写错误！", Toast.LENGTH_SHORT).show();
		}else {
			// The value order in execute must match this key order. The reply returns through
			// setOnPostExecute with code 402.
			AsyncHandle asyncHandle = getAsyncTask(new String[] { "email",
					"birthday", "hobbies", "specially", "IDcard", "phoneNum",
					"address" }, 402, "updatePersonalInfor");
			asyncHandle.execute(email, birthdayStr,
					hobbies.getText(), characters.getText(), IDString,
					phoneStr, address.getText());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_basal_info);
		email = getIntent().getStringExtra("email");
		flag = getIntent().getIntExtra("flag", 101);
		initAsyncView();
		initView();
		getAsyncTask();
	}

	private void initView() {
		((TextView) findViewById(R.id.title)).setText(R.string.calling_card);

		Button btnLeft = (Button) findViewById(R.id.btn_left);
		btnLeft.setText(R.string.back);
		btnLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PersonBasalInfo.this.finish();
			}
		});

		btnRight = (Button) findViewById(R.id.btn_right);
		btnRight.setText(R.string.edit);
		birthday = (EditText) findViewById(R.id.birthday);
		constellation = (EditTextView) findViewById(R.id.constellation);
		hobbies = (EditTextView) findViewById(R.id.hobbies);
		characters = (EditTextView) findViewById(R.id.characters);
		IDCardNum = (EditTextView) findViewById(R.id.id_card_num);
		phoneNum = (EditTextView) findViewById(R.id.phone_number);
		// Input filters are attached only when the fields can be edited.
		if (flag == 101) {
			IDCardNum.edit.setFilters(Util
					.getInputFilter("([\\d]{0,15})||([\\d]{0,17}[0-9xX])"));
			phoneNum.edit
					.setFilters(Util.getInputFilter("1[\\d]{0,10}"));
		}
		address = (EditTextView) findViewById(R.id.address);
		// Every screen opens in view mode, whatever the flag.
		isEditInfo(isEdit);
		btnRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isEdit) {
					isEdit = !isEdit;
					isEditInfo(isEdit);
					((Button) v).setText(R.string.save);
				} else {
					saveInfo();
				}
			}
		});

		birthday.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDatePick();
			}
		});
		if (flag != 101) {
			btnRight.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Parses the stored birthday for the date picker. It uses the same "yyyy-MM-dd" pattern that
	 * onDateSet writes.
	 */
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd");

	/**
	 * Opens the picker at the current birthday, or at today when the field is blank.
	 */
	private void showDatePick() {
		Calendar mCalendar = Calendar.getInstance();
		String date = birthday.getText().toString();
		if (date.trim().equals("")) {
			mCalendar.setTimeInMillis(System.currentTimeMillis());		//以当前时间为起始时间呈现
		} else {
			// When the text fails to parse, the exception is only printed and the picker opens at
			// today.
			try {
				mCalendar.setTime(simpleDateFormat.parse(date.trim()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				// 当DatePickerDialog关闭时，更新日期显示
				Calendar mCalendar = Calendar.getInstance();
				// monthOfYear is 0-based, as Calendar.set expects, so it is passed through
				// unchanged.
				mCalendar.set(year, monthOfYear, dayOfMonth);
				CharSequence currentDate = DateFormat
						.format("yyyy-MM-dd", mCalendar);
				birthday.setText(currentDate + "");
				// The star sign is updated as soon as a date is picked, before any save.
				constellation.setEditText(getConstellation(birthday.getText()
						.toString()));
			}
		};
		DatePickerDialog datePicker = new DatePickerDialog(PersonBasalInfo.this,
				dateSetListener, mCalendar.get(Calendar.YEAR),
				mCalendar.get(Calendar.MONTH),
				mCalendar.get(Calendar.DAY_OF_MONTH));
		datePicker.setIcon(android.R.drawable.ic_dialog_info);
		datePicker.setTitle(R.string.set_birthday);
		datePicker.show();
	}

	/**
	 * Expects "yyyy-MM-dd" text. Characters 5 to 9 give "MM-dd", so "1990-03-25" yields "03-25". A
	 * blank date gives the "unknown" string.
	 */
	private String getConstellation(String date) {
		String constellation;
		if (date.trim().equals("")) {
			constellation = getString(R.string.unknown);
		} else {

			constellation = computeConstellation(date.substring(5, 10));
		}
		return constellation;
	}

	/**
	 * Only the load request shows the wait view. Saving gives no progress indication.
	 */
	@Override
	protected void setOnPreExecute(int flag) {
		super.setOnPreExecute(flag);
		switch (flag) {
		case 401:
			getDateIng();
			break;

		default:
			break;
		}
	}

	/**
	 * For 402, a true updateFlag returns the screen to view mode, and a false flag leaves edit
	 * mode on so the user can retry.
	 */
	@Override
	protected void setOnPostExecute(String result, int flag) throws JSONException {
		super.setOnPostExecute(result, flag);
		switch (flag) {
		case 401:
			setData(result);
			break;
		case 402:
			JSONObject jObject = new JSONObject(result);
			if (jObject.getBoolean("updateFlag")) {
				isEdit = !isEdit;
				isEditInfo(isEdit);
				btnRight.setText(R.string.edit);
				// Stores the saved phone number on the application object, so other screens can
				// read the new value.
				mApplication.myPhoneNum = phoneNum.getText();
				Toast.makeText(PersonBasalInfo.this, R.string.save_successed, Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(PersonBasalInfo.this, "保存失败！", Toast.LENGTH_SHORT)
						.show();
			}
		default:
			break;
		}
	}
	/**
	 * A failed save has no handling here, so the screen stays in edit mode.
	 */
	@Override
	protected void dealAllFailed(int flag) {
		super.dealAllFailed(flag);
		switch (flag) {
		case 401:
			getDateFail();
			break;

		default:
			break;
		}
	}
	// 按字符比较 "MM-dd" 格式的日期
	Comparator<String> comparator=new Comparator<String>() {

		// Compares only positions 0, 1, 3 and 4 of "MM-dd" text and skips the '-' at position 2.
		// It works digit by digit, so zero-padded values order by date. For "03-25" against
		// "03-09", positions 0 and 1 match and '2' > '0' at position 3, giving 1.
		@Override
		public int compare(String lhs, String rhs) {
			int index=0;
			if(lhs.charAt(0)==rhs.charAt(0)){
				if(lhs.charAt(1)==rhs.charAt(1)){
					if(lhs.charAt(3)==rhs.charAt(3)){
						if(lhs.charAt(4)==rhs.charAt(4)){
							index=0;
						}else if(lhs.charAt(4)>rhs.charAt(4)){
							index=1;
						}else if(lhs.charAt(4)<rhs.charAt(4)){
							index=-1;
						}
					}else if(lhs.charAt(3)>rhs.charAt(3)){
						index=1;
					}else if(lhs.charAt(3)<rhs.charAt(3)){
						index=-1;
					}
				}else if(lhs.charAt(1)>rhs.charAt(1)){
					index=1;
				}else if(lhs.charAt(1)<rhs.charAt(1)){
					index=-1;
				}
			}else if(lhs.charAt(0)>rhs.charAt(0)){
				index=1;
			}else if(lhs.charAt(0)<rhs.charAt(0)){
				index=-1;
			}
			return index;
		}
	};
	// 12-22 至 01-20 之间的日期对应最后一个星座
	private String computeConstellation(String date) {
		String constellation = "";
		// The resource array must have at least 12 entries.
		String[] constellations = getResources().getStringArray(
				R.array.constellation);
		// Only dates strictly between "01-20" and "12-22" enter the range chain, so "01-20" itself
		// lands in index 11. The eleven inner ranges are contiguous from 01-21 to 12-21. For
		// example, "03-25" falls in 03-21 to 04-20 and yields index 2.
		if (comparator.compare(date, "12-22") < 0 && comparator.compare(date, "01-20") > 0) {
			if (comparator.compare(date, "01-21") >= 0 && comparator.compare(date, "02-19") <= 0) {
				constellation = constellations[0];
			} else if (comparator.compare(date, "02-20") >= 0 && comparator.compare(date, "03-20") <= 0) {
				constellation = constellations[1];
			} else if (comparator.compare(date, "03-21") >= 0 && comparator.compare(date, "04-20") <= 0) {
				constellation = constellations[2];
			} else if (comparator.compare(date, "04-21") >= 0 && comparator.compare(date, "05-21") <= 0) {
				constellation = constellations[3];
			} else if (comparator.compare(date, "05-22") >= 0 && comparator.compare(date, "06-21") <= 0) {
				constellation = constellations[4];
			} else if (comparator.compare(date, "06-22") >= 0 && comparator.compare(date, "07-22") <= 0) {
				constellation = constellations[5];
			} else if (comparator.compare(date, "07-23") >= 0 && comparator.compare(date, "08-22") <= 0) {
				constellation = constellations[6];
			} else if (comparator.compare(date, "08-23") >= 0 && comparator.compare(date, "09-23") <= 0) {
				constellation = constellations[7];
			} else if (comparator.compare(date, "09-24") >= 0 && comparator.compare(date, "10-23") <= 0) {
				constellation = constellations[8];
			} else if (comparator.compare(date, "10-24") >= 0 && comparator.compare(date, "11-22") <= 0) {
				constellation = constellations[9];
			} else if (comparator.compare(date, "11-23") >= 0 && comparator.compare(date, "12-21") <= 0) {
				constellation = constellations[10];
			}
		} else {
			constellation = constellations[11];
		}
		return constellation;
	}
}
