/*
 * Lets the user create a saved route or edit one. The launching intent supplies the email, the
 * role, an optional bundle of route values and a change flag. Start and destination points come
 * back from SelectPositionMap, the start time from a 24-hour time picker, and the seat or
 * passenger count is kept between 1 and 10. Save or update checks the form, locks the back and
 * save buttons, and sends the values through getAsyncTask under flag 1501 or 1504.
 * setOnPostExecute unlocks the buttons and hands the reply to saveState, which closes the screen
 * when the reply's "status" is true.
 */
package com.galratec.coway.ui.booking;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.galratec.coway.R;
import com.galratec.coway.comm.BaseAsyncActivity;
import com.galratec.coway.map.SelectPositionMap;
import com.galratec.coway.ui.common.EditTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class SetUsualRouteActivity extends BaseAsyncActivity implements View.OnClickListener{
	private Button btnBack, btnSave;
	private TextView startTime;
	private TextView numPeople;
	private EditTextView startPositionName,startPosition, destinationPosition, destinationPositionName,
			remark,oilCost;
	private EditText peopleNum;
	
	/**
	 * Coordinates are held as degrees times 1E6, truncated to int, so 31.5 is stored as 31500000.
	 * Zero means not set yet, and saveRoute and updateRoute refuse to send while any of them is
	 * zero.
	 */
	private int destination_latitude, destination_longitude,origin_longitude,
			origin_latitude;

	/**
	 * Chooses the label texts and the line_role value sent to the server: 0 for a passenger, 1
	 * otherwise.
	 */
	private boolean isPassenger = true;
	private String email = "";
	/**
	 * Route values as strings, keyed like the list screen's rows; updateRoute reads "id" from it,
	 * so an edit launch must supply this bundle.
	 */
	private Bundle data;
	private boolean isChange = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_usual_route);
		
		// All extras are read before initView, because the button text, the labels and the prefill
		// there depend on them.
		email = getIntent().getStringExtra("email");
		isPassenger = getIntent().getBooleanExtra("role", true);
		data = getIntent().getBundleExtra("data");
		isChange = getIntent().getBooleanExtra("change", false);
		initView();
	}

	private void initView() {
		((TextView)findViewById(R.id.title)).setText(R.string.add_route);
		btnBack = (Button) findViewById(R.id.btn_left);
		btnBack.setText(R.string.back);
		btnBack.setOnClickListener(this);
		btnSave = (Button) findViewById(R.id.btn_right);
		if(isChange){
			btnSave.setText(R.string.update);
		}else{
			btnSave.setText(R.string.save);
		}
		btnSave.setOnClickListener(this);
		startPosition = (EditTextView) findViewById(R.id.start_position);
		startPositionName = (EditTextView) findViewById(R.id.start_position_name);
		
		startTime = (TextView) findViewById(R.id.start_time);
		startTime.setOnClickListener(this);
		destinationPosition = (EditTextView) findViewById(R.id.destination_position);
		destinationPositionName = (EditTextView) findViewById(R.id.destination_position_name);
		numPeople = (TextView) findViewById(R.id.num_person);
		peopleNum = (EditText) findViewById(R.id.people_num);
		peopleNum.setText("1");
		oilCost = (EditTextView) findViewById(R.id.oil_cast);
		// Limits the cost entry to at most 3 characters.
		InputFilter[] filter = { new InputFilter.LengthFilter(3)};
		oilCost.edit.setFilters(filter);
		if (isPassenger) {
			numPeople.setText(getResources().getString(R.string.num_person));
			oilCost.setText(getResources().getString(R.string.oil_pay));
		} else {
			numPeople.setText(getResources().getString(R.string.num_place));
			oilCost.setText(getResources().getString(R.string.oil_get));
		}
		remark = (EditTextView) findViewById(R.id.remark);
		
		findViewById(R.id.minus).setOnClickListener(this);
		findViewById(R.id.plus).setOnClickListener(this);
		findViewById(R.id.plus).setOnClickListener(this);
		findViewById(R.id.start_position_map).setOnClickListener(this);
		findViewById(R.id.destination_position_map).setOnClickListener(this);
		// Prefill runs only after every view above has been looked up, since initData writes into
		// them.
		if (data != null) {
			initData();
		}
	}
	private void initData() {
		// Parses the decimal string, scales it by 1E6 and truncates, so "31.5" becomes 31500000;
		// the position field then shows longitude first, then latitude.
		origin_longitude = (int)(Float.parseFloat(data.getString("origin_longitude")) * 1E6);
		origin_latitude = (int)(Float.parseFloat(data.getString("origin_latitude")) * 1E6);
		startPosition.setEditText((origin_longitude / 1E6) + "," + (origin_latitude / 1E6));
		startPositionName.setEditText(data.getString("origin"));
		startTime.setText(data.getString("beginTime"));
		destination_longitude = (int)(Float.parseFloat(data.getString("destination_longitude")) * 1E6); 
		destination_latitude =(int)(Float.parseFloat(data.getString("destination_latitude")) * 1E6);
		destinationPosition.setEditText((destination_longitude / 1E6) + "," + (destination_latitude / 1E6));
		destinationPositionName.setEditText(data.getString("destination"));
		peopleNum.setText(data.getString("num"));
		oilCost.setEditText(data.getString("cost"));
		remark.setEditText(data.getString("commentdata"));
	}
	/**
	 * 避免重复操作
	 */
	private void enableEvent() {
		// Paired with disableEvent: runs once the request finishes or fails, so the user can act
		// again.
		btnBack.setClickable(true);
		btnSave.setClickable(true);
		
	}

	private void disableEvent() {
		// Runs just before a request is sent, so back and save cannot fire again while it is in
		// progress.
		btnBack.setClickable(false);
		btnSave.setClickable(false);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_right:
			if(isChange){
				updateRoute();
			}else{
				saveRoute();
			}
			break;
		case R.id.start_position_map:
			Intent intent = new Intent(SetUsualRouteActivity.this,
					SelectPositionMap.class);
			intent.putExtra("start", true);
			intent.putExtra("longitude", destination_longitude);
			intent.putExtra("latitude", destination_latitude);
			// Request code 1 routes the picked point into the origin branch of onActivityResult.
			startActivityForResult(intent, 1);
			break;
		case R.id.start_time:
			showTimePick();
			break;
		case R.id.destination_position_map:
			Intent intentEnd = new Intent(SetUsualRouteActivity.this,
					SelectPositionMap.class);
			intentEnd.putExtra("start", false);
			intentEnd.putExtra("longitude", origin_longitude);
			intentEnd.putExtra("latitude", origin_latitude);
			// Request code 2 routes the picked point into the destination branch of
			// onActivityResult.
			startActivityForResult(intentEnd, 2);
			break;
		case R.id.minus:
			// An emptied field counts as 1, the lowest count. The count is clamped to the range 1
			// to 10, and here it never drops below 1.
			int peoNum = ("".equals(peopleNum.getText().toString()) ? 1 : Integer.parseInt(peopleNum.getEditableText().toString())) - 1;
			// From "3" this yields 2; from "1" or an empty field it yields 0, which is raised back
			// to 1.
			if (peoNum <= 1) {
				peoNum = 1;
			}
			peopleNum.setText(peoNum + "");
			break;
		case R.id.plus:
            // An empty field counts as 1 and becomes 2; "9" becomes 10, and anything reaching 10
            // or more is held at 10.
            peoNum = ("".equals(peopleNum.getText().toString()) ? 1 : Integer.parseInt(peopleNum.getEditableText().toString())) + 1;
			if(peoNum>=10){
				peoNum = 10;
			}
			peopleNum.setText(peoNum + "");
			break;
		default:
			break;
		}
	}

	/**
	 * Copies the form into the shared string fields, validates them, then sends the insert request
	 * under flag 1501.
	 */
	private void saveRoute() {
		origin = startPositionName.getText();
		destination = destinationPositionName.getText();
		beginTime = startTime.getText().toString();
		num = peopleNum.getText().toString();
		cost = oilCost.getText();
		commentdata = remark.getText();

		// The remark may be empty; every other text field and both coordinate texts must be
		// non-empty.
		if ("".equals(origin) || "".equals(destination) || "".equals(beginTime) || "".equals(num) || "".equals(cost)
				||"".equals(startPosition.getText().toString().trim())||"".equals(destinationPosition.getText().toString().trim())) {
			Toast.makeText(this, R.string.please_fill_full, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Only the int coordinates set by initData or onActivityResult are sent, so a position
		// typed by hand without a map pick still fails here.
		if (origin_longitude == 0 || origin_latitude == 0 || destination_longitude == 0 || destination_latitude == 0) {
			Toast.makeText(this, R.string.please_input_rigour_position_information, Toast.LENGTH_SHORT).show();
			return;
		}

		disableEvent();
		
		// Each key is matched by position to the value at the same place in execute, and the flag
		// 1501 is passed back to setOnPreExecute and setOnPostExecute.
		AsyncHandle asyncHandle = getAsyncTask(
				new String[] { "email", "line_role", "origin", "origin_longitude",
						"origin_latitude", "destination", "destination_longitude",
						"destination_latitude", "beginTime", "num", "cost",
						"commentdata" }, 1501,
				"insertUserLineInfo");
		// Coordinates go back to decimal strings, e.g. 31500000 / 1E6 gives "31.5".
		asyncHandle.execute(email, (!isPassenger ? 1 : 0), origin, origin_longitude/1E6 + "",
				origin_latitude/1E6 + "", destination, destination_longitude/1E6 + "",
				destination_latitude/1E6 + "", beginTime, num, cost, commentdata);
	}
	/**
	 * Shared by saveRoute and updateRoute, and overwritten from the form on each call.
	 */
	private String origin = "",destination = "",num = "",cost = "",beginTime = "",commentdata = "";
	/**
	 * 修改线路
	 */
	private void updateRoute() {
		origin = startPositionName.getText();
		destination = destinationPositionName.getText();
		beginTime = startTime.getText().toString();
		num = peopleNum.getText().toString();
		cost = oilCost.getText();
		commentdata = remark.getText();
		

		if ("".equals(origin) || "".equals(destination) || "".equals(beginTime) || "".equals(num) || "".equals(cost)
				||"".equals(startPosition.getText().toString().trim())||"".equals(destinationPosition.getText().toString().trim())) {
			Toast.makeText(this, R.string.please_fill_full, Toast.LENGTH_SHORT).show();
			return;
		}
		
		if (origin_longitude == 0 || origin_latitude == 0 || destination_longitude == 0 || destination_latitude == 0) {
			Toast.makeText(this, R.string.please_input_rigour_position_information, Toast.LENGTH_SHORT).show();
			return;
		}

		disableEvent();
		
		// Same checks and sequence as saveRoute, but sends the route's "id" from the bundle
		// instead of line_role, under flag 1504 to "updateUserLineInfo".
		AsyncHandle asyncHandle = getAsyncTask(
				new String[] { "email", "id", "origin", "origin_longitude",
						"origin_latitude", "destination", "destination_longitude",
						"destination_latitude", "beginTime", "num", "cost",
						"commentdata" }, 1504,
				"updateUserLineInfo");
		asyncHandle.execute(email, data.getString("id"), origin, origin_longitude/1E6 + "",
				origin_latitude/1E6 + "", destination, destination_longitude/1E6 + "",
				destination_latitude/1E6 + "", beginTime, num, cost, commentdata);
	}
	/**
	 * Handles both insert and update replies. A true "status" shows success and closes the screen;
	 * a false status or unparsable JSON shows failure and keeps the form open for another try.
	 */
	public void saveState(String result){
		try {
			JSONObject jObject = new JSONObject(result);
			boolean status = jObject.getBoolean("status");
			if(status){
				Toast.makeText(this, R.string.save_successed, Toast.LENGTH_SHORT).show();
				finish();
			}else{
				Toast.makeText(this, R.string.save_failed, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.save_failed, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled map pick leaves the current point and texts unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				// The returned point holds latitude at index 0 and longitude at index 1, in the
				// same scale of 1E6 as the fields.
				origin_latitude = data.getIntArrayExtra("point")[0];
				origin_longitude = data.getIntArrayExtra("point")[1];
				// Literal "null" substrings are stripped from the address before it is shown.
				startPositionName.setEditText(data.getStringExtra("address").replace("null", ""));
				startPosition.setEditText(origin_longitude / 1E6 + "," + origin_latitude / 1E6);
				break;
			case 2:
				destination_latitude = data.getIntArrayExtra("point")[0];
				destination_longitude = data.getIntArrayExtra("point")[1];
				
				destinationPositionName.setEditText(data.getStringExtra("address"));
				destinationPosition.setEditText(destination_longitude / 1E6 + " , " + destination_latitude / 1E6);
				break;
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	/**
	 * Parses the current start-time text to seed the picker.
	 */
	private  SimpleDateFormat simpleDateFormat = new SimpleDateFormat("kk:mm");
	/**
	 * 显示时间选择器
	 */
	private void showTimePick() {
		Calendar mCalendar=Calendar.getInstance();
		String time = startTime.getText().toString();
		// An empty field, or text that fails to parse, leaves the picker at the current time; a
		// parsed time supplies only its hour and minute.
		if(time.trim().equals("")){
			mCalendar.setTimeInMillis(System.currentTimeMillis());
		}else{
			try {
				mCalendar.setTime(simpleDateFormat.parse(time.trim()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// Only the hour and minute matter here; for example 8 and 5 are written back as
				// "08:05".
				Calendar  mCalendar = Calendar.getInstance();
				mCalendar.setTimeInMillis(System.currentTimeMillis());
				mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
				mCalendar.set(Calendar.MINUTE, minute);
				CharSequence currentDate=DateFormat.format("kk:mm", mCalendar);
				startTime.setText(""+currentDate);
				
			}
		};

		// The last argument makes the picker use the 24-hour view.
		TimePickerDialog timePicker = new TimePickerDialog(
				SetUsualRouteActivity.this, timeSetListener,
				mCalendar.get(Calendar.HOUR_OF_DAY),
				mCalendar.get(Calendar.MINUTE), true);
		timePicker.setIcon(android.R.drawable.ic_dialog_info);
		timePicker.setTitle(R.string.start_time);
		timePicker.show();
	}
	@Override
	protected void setOnPreExecute(int flag) {
		super.setOnPreExecute(flag);
		// Shows a progress dialog while the insert or update request runs.
		showProgressDialog(getString(R.string.write_data));
	}
	@Override
	protected void setOnPostExecute(String result, int flag)
			throws JSONException {
		super.setOnPostExecute(result, flag);
		// Buttons are unlocked before the reply is judged, so a failed save can be retried at
		// once.
		enableEvent();
		saveState(result);
	}
	@Override
	protected void dealAllFailed(int flag) {
		super.dealAllFailed(flag);
		// On the failure path only the buttons are unlocked, so the user can retry.
		enableEvent();
	}

}
