/*
 * Lets the user publish a parking space described by an address, area, charge, service time and a
 * map position. initView builds the form in view mode with the markers hidden. The load reply then
 * fills it and only afterwards attaches the shared watcher, so filling the form does not count as
 * a user change. The right button switches between viewing and editing, and in edit mode it saves.
 * The map icon opens SelectPositionMap, whose result fills the coordinates and the address.
 * isDataChanged decides whether back asks for confirmation, and the coordinates live in their own
 * fields between the picker and a save.
 */
package com.galratec.coway.ui.roundservices;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galratec.coway.R;
import com.galratec.coway.comm.BaseAsyncActivity;
import com.galratec.coway.map.SelectPositionMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edit form for lending a parking space. It loads by email (1803) and saves (1802). The lend
 * checkbox is sent on every pause once the load has set it (1804). Results are routed through
 * setOnPostExecute.
 */
public class PublishParkingSpaceActivity extends BaseAsyncActivity implements OnClickListener {

	private Button btnBack;
	private Button btnSave;
	private TextView title;

	private EditText etParkingSpaceAddress;
	private EditText etParkingSpaceArea;
	private EditText etPayStandard;
	private EditText etServicesTime;
	private EditText etParkingPosition;
	private CheckBox cbLend;
	private ImageView ivParkingSpacePhoto;
	private TextView tvBit1, tvBit2, tvBit3, tvBit4, tvBit5;
	private ParkingSpaceInformation currentParkingSpaceInformation;
	private ImageView ivParkingPosition;
	private boolean isViewOrEdit = true;
	private String email;
	private boolean isDataChanged = false;
	private AsyncHandle task;
	private InputMethodManager imm;

	// 经纬度，
	private double longitude = 0.0f;
	/**
	 * Set by the load reply or by the map picker, and sent as-is on save. Both stay 0.0 until one
	 * of those happens.
	 */
	private double latitude = 0.0f;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publicsh_parking_space);

		email = getIntent().getStringExtra("email");
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		initView();
		// Sent after initView so the reply can write into existing views.
		getDataFromServer();

	}

	private void initView() {

		btnBack = (Button) findViewById(R.id.btn_left);

		btnBack.setText(R.string.back);
		btnBack.setOnClickListener(this);
		btnSave = (Button) findViewById(R.id.btn_right);
		title = (TextView) findViewById(R.id.title);
		title.setText(R.string.parking_space_lend);
		btnSave.setText(R.string.save);
		btnSave.setOnClickListener(this);
		etParkingSpaceAddress = (EditText) findViewById(R.id.etParkingAddress);
		etParkingSpaceArea = (EditText) findViewById(R.id.etParkingSpaceArea);
		etPayStandard = (EditText) findViewById(R.id.etPayStandard);
		etServicesTime = (EditText) findViewById(R.id.etServicesTime);
		etParkingPosition = (EditText) findViewById(R.id.etParkingPostion);
		ivParkingPosition = (ImageView) findViewById(R.id.start_position_map);
		ivParkingPosition.setOnClickListener(this);
		ivParkingSpacePhoto = (ImageView) findViewById(R.id.ivParkingSpacePhoto);
		ivParkingSpacePhoto.setOnClickListener(this);
		cbLend = (CheckBox) findViewById(R.id.cbIsLend);
		tvBit1 = (TextView) findViewById(R.id.tvBit1);
		tvBit2 = (TextView) findViewById(R.id.tvBit2);
		tvBit3 = (TextView) findViewById(R.id.tvBit3);
		tvBit4 = (TextView) findViewById(R.id.tvBit4);
		tvBit5 = (TextView) findViewById(R.id.tvBit5);

		showOrHiddenBitView(false);

		viewOfShowOrEdit(true);

	}

	public void initViewData(String result) {
		// Each reply gets a fresh object. With an empty JSON object no setter runs, and the form
		// is filled from whatever a new ParkingSpaceInformation returns.
		currentParkingSpaceInformation = new ParkingSpaceInformation();
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (jsonObject.length() > 0) {
				currentParkingSpaceInformation.setServerTime(jsonObject.getString("serverTime"));
				// getDouble and getInt throw JSONException on a missing or non-numeric value. The
				// catch then skips the remaining setters, but the form is still filled below.
				currentParkingSpaceInformation.setLongitude(jsonObject.getDouble("longitude"));
				currentParkingSpaceInformation.setLatitude(jsonObject.getDouble("latitude"));
				currentParkingSpaceInformation.setServerDescribe(jsonObject.getString("describe"));
				currentParkingSpaceInformation.setServerArea(jsonObject.getInt("area"));
				currentParkingSpaceInformation.setServerCharge(jsonObject.getString("charge"));
				currentParkingSpaceInformation.setServerStatus(jsonObject.getInt("serverStatus"));
				currentParkingSpaceInformation.setUpdateTime(jsonObject.getString("updateTime"));
			}

		} catch (JSONException e) {

			e.printStackTrace();
		}

		if (currentParkingSpaceInformation != null) {
			etServicesTime.setText(currentParkingSpaceInformation.getServerTime());
			etParkingSpaceAddress.setText(currentParkingSpaceInformation.getServerDescribe());
			etPayStandard.setText(currentParkingSpaceInformation.getServerCharge());
			etParkingSpaceArea.setText(String.valueOf(currentParkingSpaceInformation.getServerArea()));
			latitude = currentParkingSpaceInformation.getLatitude();
			longitude = currentParkingSpaceInformation.getLongitude();

			// The field shows "longitude,latitude". For example, longitude 116.4 and latitude 39.9
			// give "116.4,39.9".
			etParkingPosition.setText(longitude + "," + latitude);
			// 开关状态选择
			if (currentParkingSpaceInformation.getServerStatus() == 0) {
				cbLend.setChecked(false);
			} else {
				cbLend.setChecked(true);
			}
			// 从服务器有数据
			viewOfShowOrEdit(true);
		} else {
			viewOfShowOrEdit(false);
		}

		// The watcher is attached after the setText calls above, so loading does not set
		// isDataChanged.
		etParkingPosition.addTextChangedListener(watcher);
		etParkingSpaceAddress.addTextChangedListener(watcher);
		etParkingSpaceArea.addTextChangedListener(watcher);
		etPayStandard.addTextChangedListener(watcher);
		etServicesTime.addTextChangedListener(watcher);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.start_position_map:
			Intent intent = new Intent(this, SelectPositionMap.class);
			intent.putExtra("flag", 20121017);
			// Request code 1 is matched in onActivityResult.
			startActivityForResult(intent, 1);
			break;
		case R.id.btn_left:
			// Routed through onBackPressed so the unsaved-changes dialog applies to this button
			// too.
			onBackPressed();
			break;
		case R.id.btn_right:
			if (isViewOrEdit) {
				viewOfShowOrEdit(false);
			} else {
				saveDataToServer();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				// The point array holds integer microdegrees, latitude first. Casting to double
				// before dividing keeps the fraction, so 39900000 becomes 39.9.
				latitude = (double) data.getIntArrayExtra("point")[0] / 1E6;
				longitude = (double) data.getIntArrayExtra("point")[1] / 1E6;
				etParkingPosition.setText(longitude + "," + latitude);
				// These setText calls run the watcher once it is attached, so picking a position
				// marks the data as changed.
				etParkingSpaceAddress.setText(data.getStringExtra("address"));
				break;

			default:
				break;
			}
		}

	}

	// 判断数据的完整性
	private boolean isDataAvailable() {

		boolean flag = false;
		imm.hideSoftInputFromInputMethod(btnBack.getWindowToken(), 0);
		// Only the four text fields are checked. The position field and the coordinates are not,
		// so a save can carry 0.0,0.0.
		if (!TextUtils.isEmpty(etParkingSpaceAddress.getText().toString())
				&& !TextUtils.isEmpty(etParkingSpaceArea.getText().toString())
				&& !TextUtils.isEmpty(etPayStandard.getText().toString())
				&& !TextUtils.isEmpty(etServicesTime.getText().toString())) {
			flag = true;

		}

		return flag;
	}

	// 从服务器获取数据
	private void getDataFromServer() {
		String getKey[] = { "email" };
		task = getAsyncTask(getKey, 1803, "getMyParking");
		task.execute(email);
	}

	// 保存数据到服务器
	private void saveDataToServer() {
		if (isDataAvailable()) {
			currentParkingSpaceInformation = new ParkingSpaceInformation();
			currentParkingSpaceInformation.setLatitude(latitude);
			currentParkingSpaceInformation.setLongitude(longitude);
			currentParkingSpaceInformation.setServerDescribe(etParkingSpaceAddress.getText().toString());
			// Integer.parseInt throws NumberFormatException on an area such as "12.5" or one too
			// large for an int, and no catch here handles it.
			currentParkingSpaceInformation.setServerArea(Integer.parseInt(etParkingSpaceArea.getText().toString()));
			currentParkingSpaceInformation.setServerTime(etServicesTime.getText().toString());
			currentParkingSpaceInformation.setServerCharge(etPayStandard.getText().toString());
			if (cbLend.isChecked()) {
				currentParkingSpaceInformation.setServerStatus(1);
			} else {
				currentParkingSpaceInformation.setServerStatus(0);
			}

			// The keys pair by position with the execute arguments below. Code 1802 routes the
			// reply to setSaveDataResult.
			String[] addKey = { "email", "serverTime", "longitude", "latitude", "describe", "area", "charge",
					"serverStatus" };
			task = getAsyncTask(addKey, 1802, "publishParkingServer");
			task.execute(email, currentParkingSpaceInformation.getServerTime(),
					currentParkingSpaceInformation.getLongitude(), currentParkingSpaceInformation.getLatitude(),
					currentParkingSpaceInformation.getServerDescribe(), currentParkingSpaceInformation.getServerArea(),
					currentParkingSpaceInformation.getServerCharge(), currentParkingSpaceInformation.getServerStatus());
		} else {

			showOrHiddenBitView(true);
			Toast.makeText(this, R.string.complete_the_data_need, Toast.LENGTH_LONG).show();

		}

	}

	public void setSaveDataResult(String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			boolean flag = jsonObject.getBoolean("publishFlag");
			if (flag) {
				// Success returns to view mode and hides the markers. On failure the form stays in
				// edit mode so the user can retry.
				viewOfShowOrEdit(true);
				showOrHiddenBitView(false);
				Toast.makeText(this, R.string.save_successed, 1000).show();
				isDataChanged = false;
			} else {
				Toast.makeText(this, R.string.save_failed, 1000).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		/**
		 * 离开页面时把开关状态上传到服务器
		 */
		if (currentParkingSpaceInformation == null) {
			return; // not loaded (yet): the box does not show the saved status
		}
		// Sends the box state on every pause, even when it has not changed, using code 1804.
		if (cbLend.isChecked()) {
			changedServerStatus(1);
		} else {
			changedServerStatus(0);
		}

	}

	@Override
	public void onBackPressed() {

		// The dialog appears only when a watched field changed after the watcher was attached and
		// since the last successful save.
		if (!isDataChanged) {
			super.onBackPressed();
		} else {

			new AlertDialog.Builder(this).setTitle(R.string.remind).setMessage(R.string.parking_changed)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();

						}
					}).setNegativeButton(R.string.cancel, null).setCancelable(true).show();

		}

	}

	/**
	 * As a field initializer it exists before onCreate runs, so initViewData can attach it. One
	 * instance is shared by all five fields.
	 */
	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			isDataChanged = true;
		}
	};

	// 改变开关的状态
	private void changedServerStatus(int serverStatus) {
		String[] changedKey = { "serverType", "email", "serverStatus" };
		task = getAsyncTask(changedKey, 1804, "changeAroundServer");
		// serverType 2 selects parking in the same changeAroundServer call that the carry-drive
		// screen makes with 1.
		task.execute(2, email, serverStatus);
	}

	// 开关的返回结果
	public void setChangedServerStatusResult(String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			// The outcome is only logged, and a false changeFlag does not revert cbLend.
			boolean flag = jsonObject.getBoolean("changeFlag");
			System.out.println("flag = " + flag);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void setOnPostExecute(String result, int flag) {
		switch (flag) {
		case 1803:
			initViewData(result);
			break;
		case 1802:
			setSaveDataResult(result);
			break;
		case 1804:
			setChangedServerStatusResult(result);
			break;

		default:
			break;
		}

	}

	// 设置editText,button的view show or edit
	private void viewOfShowOrEdit(boolean viewOfShowOrEdit) {

		// The position field is not toggled here. It changes through the map picker, whose icon is
		// visible only in edit mode.
		etParkingSpaceAddress.setEnabled(!viewOfShowOrEdit);
		etParkingSpaceArea.setEnabled(!viewOfShowOrEdit);
		etPayStandard.setEnabled(!viewOfShowOrEdit);
		etServicesTime.setEnabled(!viewOfShowOrEdit);

		isViewOrEdit = viewOfShowOrEdit;
		if (isViewOrEdit) {
			btnSave.setText(R.string.edit);
			ivParkingPosition.setVisibility(View.INVISIBLE);
		} else {
			btnSave.setText(R.string.save);
			ivParkingPosition.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * All five markers switch together. INVISIBLE keeps their layout space, so the form does not
	 * shift.
	 */
	private void showOrHiddenBitView(boolean showOrHidden) {
		if (showOrHidden) {
			tvBit1.setVisibility(View.VISIBLE);
			tvBit2.setVisibility(View.VISIBLE);
			tvBit3.setVisibility(View.VISIBLE);
			tvBit4.setVisibility(View.VISIBLE);
			tvBit5.setVisibility(View.VISIBLE);
		} else {
			tvBit1.setVisibility(View.INVISIBLE);
			tvBit2.setVisibility(View.INVISIBLE);
			tvBit3.setVisibility(View.INVISIBLE);
			tvBit4.setVisibility(View.INVISIBLE);
			tvBit5.setVisibility(View.INVISIBLE);
		}
	}

}
