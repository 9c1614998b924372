/*
 * Screen for adding a new car or editing an existing one, chosen by whether the intent carries a
 * "currentCar" extra. Every widget listener writes straight into currentCar, and a clone taken in
 * initView lets onBackPressed tell whether anything changed. Save validates currentCar, disables
 * the buttons and sends an add request (flag 602) or an update request (flag 603).
 * setOnPostExecute re-enables the buttons and routes the JSON reply by that flag. onCreate must
 * run initView before initData, because initData uses the views found there.
 */
package com.galratec.coway.ui.detailInfo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galratec.coway.R;
import com.galratec.coway.comm.BaseAsyncActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class CarInformationAddOrEditAcitivty extends BaseAsyncActivity {

	/**
	 * Handle of the most recent request from getAsyncTask; it is replaced on each save.
	 */
	private AsyncHandle			task;
	private Button				btnBack;
	private Button				btnSave;
	/**
	 * The object every listener edits and whose values are sent on save.
	 */
	private CarInformation		currentCar;
	/**
	 * Snapshot of currentCar that onBackPressed compares against to detect unsaved edits.
	 */
	private CarInformation		tempCar;
	private Spinner				spCarType;
	private Spinner				spCarColor;
	private EditText			etCarStyle;
	private EditText			etCarNumber;
	private EditText			etRemark;
	/**
	 * Five markers that showOrHiddenTipStart always shows or hides together.
	 */
	private TextView			tvBit1				= null;
	private TextView			tvBit2				= null;
	private TextView			tvBit3				= null;
	private TextView			tvBit4				= null;
	private TextView			tvBit5				= null;
	private TextView			etMaxPassenger;
	private TextView			title;
	private Button				btnAdd;
	private Button				btnMinus;
	/**
	 * Applied to each inserted chunk: it matches a chunk made only of CJK ideographs, only ASCII
	 * letters and digits, or the empty string. A pasted chunk mixing both kinds is dropped whole,
	 * while typing one character at a time passes.
	 */
	private String				filterPattern			= "([\u4e00-\u9fa5]*)||([A-Za-z0-9]*)";
	/**
	 * matches() needs the whole string to fit, so a valid plate is exactly seven characters: one
	 * ideograph, one uppercase letter, then five letters or digits.
	 */
	private String				plateNumberPattern		= "[\u4e00-\u9fa5][A-Z][A-Za-z0-9]{5}";
	private String				email;
	
	/**
	 * True for add, false for edit; in edit mode initData locks the plate field.
	 */
	private boolean	flagAddOrEdit = true;

	/**
	 * Set in onCreate from the intent extra, with null turned into "".
	 */
	private static  String exit_car_plate_number;
	
	/**
	 * Upper bound for the plus button; MIN_PASSENGER_NUMBER is the lower bound for the minus
	 * button.
	 */
	private static final int	MAX_PASSENGER_NUMBER	= 10;

	private static final int	MIN_PASSENGER_NUMBER	= 1;

	/**
	 * Passed to the LengthFilter on the remark field.
	 */
	private static final int	MAX_REMARK_LENGTH		= 200;

	//限制车牌号格式
	private InputFilter	plateNumberFilter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
				int dend) {
			// Returning null keeps the inserted text, and returning "" discards it.
			return source.toString().matches(filterPattern) ? null : "";
		}
	};

	//使按钮可点击
	private void enableEvent() {
		// The buttons are disabled before a request and enabled again on success or failure, so a
		// second save or a back press cannot happen while a request is pending.
		btnBack.setClickable(true);
		btnSave.setClickable(true);
	}

	//  使按钮不可点击
	private void disableEvent() {
		btnBack.setClickable(false);
		btnSave.setClickable(false);

	}
	
	private void showOrHiddenTipStart(boolean showOrHidden) {
		if(showOrHidden) {
			tvBit1.setVisibility(View.VISIBLE);
			tvBit2.setVisibility(View.VISIBLE);
			tvBit3.setVisibility(View.VISIBLE);
			tvBit4.setVisibility(View.VISIBLE);
			tvBit5.setVisibility(View.VISIBLE);
		}else {
			// INVISIBLE keeps each marker's layout space, so the form does not shift.
			tvBit1.setVisibility(View.INVISIBLE);
			tvBit2.setVisibility(View.INVISIBLE);
			tvBit3.setVisibility(View.INVISIBLE);
			tvBit4.setVisibility(View.INVISIBLE);
			tvBit5.setVisibility(View.INVISIBLE);
		}
	}

	//	初始化列表内容
	private void initData() {
		int temp;
		temp = currentCar.getCarType();
		// Index 0 and out-of-range values both fall back to the first item; for example, type 5
		// with three entries selects 0.
		if (temp > 0 && temp < spCarType.getCount()) {
			spCarType.setSelection(temp);
		}else {
			spCarType.setSelection(0);
		}
		etCarStyle.setText(currentCar.getCarStyle());
		etCarNumber.setText(currentCar.getPlateNumber());
		temp = currentCar.getColor();
		if (temp > 0 && temp < spCarColor.getCount()) {
			spCarColor.setSelection(temp);
		}else {
			spCarColor.setSelection(0);
		}
		// Setting this text fires the passenger watcher, which writes the parsed value back into
		// currentCar.
		etMaxPassenger.setText(String.valueOf(currentCar.getMaxPassenger()));
		etRemark.setText(currentCar.getRemark());
		etRemark.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_REMARK_LENGTH)});
		// A carId of zero or less is treated as a car not yet saved, so the markers show.
		if(currentCar.getCarId() <= 0) {
			showOrHiddenTipStart(true);
		}else {
			showOrHiddenTipStart(false);
		}
		if (!flagAddOrEdit) {
			etCarNumber.setEnabled(false);
			etCarNumber.setFocusable(false);
		}
		// These filters are installed after the text above is set, so loaded values are not
		// filtered. Only later edits pass through. AllCaps uppercases typed letters so they can
		// satisfy plateNumberPattern.
		etCarNumber.setFilters(new InputFilter[] { plateNumberFilter,new InputFilter.AllCaps(),new InputFilter.LengthFilter(20)});
		etCarStyle.setFilters(new InputFilter[]{ plateNumberFilter,new InputFilter.LengthFilter(20) });
	}

	//	页面控件初始化
	private void initView() {
		btnBack = (Button) findViewById(R.id.btn_left);
		btnBack.setText(R.string.back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		btnSave = (Button) findViewById(R.id.btn_right);
		btnSave.setText(R.string.save);
		// A missing extra means add mode and a fresh CarInformation.
		currentCar = (CarInformation) getIntent().getSerializableExtra("currentCar");
		title = (TextView) findViewById(R.id.title);
		//判断是新增车辆还是编辑车辆
		if (currentCar == null) {
			flagAddOrEdit = true;
			currentCar = new CarInformation();
			title.setText(R.string.add_car_information);
			btnSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (isDataAvailable()) {
						disableEvent();
						// The save runs only after isDataAvailable passes, and disableEvent runs
						// first.
						addCarinformation(currentCar);	
					}

				}
			});
		}else {
			flagAddOrEdit = false;
			title.setText(R.string.edit_car_information);
			btnSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isDataAvailable()) {
						disableEvent();
						updateCarinformation(currentCar);
					}



				}
			});
		}
		try {
			// The clone is taken before any user edit, so it holds the values as they were on
			// entry.
			tempCar = (CarInformation) currentCar.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		spCarType = (Spinner) findViewById(R.id.spCarType);
		spCarType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				currentCar.setCarType(position);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// A selection change can fire onItemSelected later, which stores the position into
		// currentCar.
		spCarType.setSelection(currentCar.getCarType());
		spCarColor = (Spinner) findViewById(R.id.spCarColor);
		spCarColor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				currentCar.setColor(position);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		spCarColor.setSelection(currentCar.getColor());
		etCarNumber = (EditText) findViewById(R.id.etCarNumber);
		etCarNumber.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The trimmed text is stored, so surrounding spaces never reach validation or the
				// request.
				currentCar.setPlateNumber(etCarNumber.getText().toString().trim());
			}
		});
		etCarStyle = (EditText) findViewById(R.id.etCarStyle);
		etCarStyle.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				currentCar.setCarStyle(etCarStyle.getText().toString().trim());
			}
		});
		etMaxPassenger = (TextView) findViewById(R.id.etMaxPassenger);
		etMaxPassenger.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				currentCar.setMaxPassenger(Integer.parseInt(etMaxPassenger.getText().toString().trim()));
			}
		});
		etRemark = (EditText) findViewById(R.id.etRemark);
		etRemark.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				currentCar.setRemark(etRemark.getText().toString().trim());
			}
		});
		btnAdd = (Button) findViewById(R.id.btnAdd);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int temp = 0;
				try {
					temp = Integer.parseInt(etMaxPassenger.getText().toString());
					// The value is incremented and then clamped: 9 becomes 10, and 10 stays 10.
					if(++temp >= MAX_PASSENGER_NUMBER)
					{
						temp = MAX_PASSENGER_NUMBER;
					}
					etMaxPassenger.setText(String.valueOf(temp));
				} catch (Exception e) {
				}

			}
		});
		btnMinus = (Button) findViewById(R.id.btnMinus);
		btnMinus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int temp = 0;
				try {
					temp = Integer.parseInt(etMaxPassenger.getText().toString());
					// The value is decremented and clamped: 1 would become 0, so it stays 1.
					if(--temp < MIN_PASSENGER_NUMBER)
					{
						temp = MIN_PASSENGER_NUMBER;
					}
					etMaxPassenger.setText(String.valueOf(temp));
				} catch (Exception e) {
				}
			}
		});
		
		// The markers are looked up here so initData can toggle them right after initView.
		tvBit1 = (TextView) findViewById(R.id.tvBit1);
		tvBit2 = (TextView) findViewById(R.id.tvBit2);
		tvBit3 = (TextView) findViewById(R.id.tvBit3);
		tvBit4 = (TextView) findViewById(R.id.tvBit4);
		tvBit5 = (TextView) findViewById(R.id.tvBit5);
		
	}
	
	/**
	 * Returns true only when required fields are filled, the plate matches plateNumberPattern and it
	 * differs from the plate passed in by the caller.
	 */
	private boolean isDataAvailable(){
		// flag stays false on every failing branch; only a plate that passes both checks sets it
		// true.
		boolean flag = false;
		if (TextUtils.isEmpty(currentCar.getCarStyle()) || TextUtils.isEmpty(currentCar.getPlateNumber())
				|| TextUtils.isEmpty(String.valueOf(currentCar.getCarType()))
				|| TextUtils.isEmpty(String.valueOf(currentCar.getColor()))
				|| TextUtils.isEmpty(String.valueOf(currentCar.getMaxPassenger()))) {
			Toast.makeText(this, R.string.complete_the_data_need, Toast.LENGTH_LONG).show();
			// The markers are shown again when required data is missing.
			showOrHiddenTipStart(true);	
		}else {
			if (!currentCar.getPlateNumber().matches(plateNumberPattern)) {
				Toast.makeText(this, R.string.invalidate_platenumber, Toast.LENGTH_LONG).show();	
				flag = false;
			}else {
				if(currentCar.getPlateNumber().equals(exit_car_plate_number)) {
					// The message is built from an HTML-formatted string resource that takes the
					// rejected plate as its argument.
					Toast.makeText(this, Html.fromHtml(getString(R.string.invalidate_platenumber1, exit_car_plate_number)), 1000).show();	
				}else {
					flag = true;
				}		
			}
		}
		return flag;
	}
	
	//处理添加车辆信息的结果
		public void setAddCarInformationResult(String result) {
			try {
				// Expects a boolean "addFlag"; bad JSON or a missing key throws JSONException,
				// which is only printed, and no toast appears.
				JSONObject jsonobj = new JSONObject(result);		
				boolean addSuccess = jsonobj.getBoolean("addFlag");
				if (addSuccess) {
					Toast.makeText(this,
							R.string.add_car_informatoin_success,
							Toast.LENGTH_LONG).show();
					// The screen closes only when the server reports success; on failure the user
					// stays and can retry.
					finish();
				} else {
					Toast.makeText(this,
							R.string.add_car_informatoin_failure,
							Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		//添加车辆信息的网络请求
		private void addCarinformation(CarInformation currentCar) {
			// Keys pair by position with the execute arguments. 602 tags the reply so
			// setOnPostExecute routes it back to setAddCarInformationResult.
			String[] addKey = { "email", "carType", "carStyle", "plateNumber", "carColor", "maxinumPassenger", "carRemarks", "useFlag" };
			task = getAsyncTask(addKey, 602, "addACar");
			task.execute(email, currentCar.getCarType(), currentCar.getCarStyle(),
					currentCar.getPlateNumber(), currentCar.getColor(), currentCar.getMaxPassenger(),currentCar.getRemark(),CarInformation.USE_THE_CAR);
		}
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.car_information_add_or_edit);		
			// email is sent only by add requests; updates identify the car by carId instead.
			email = getIntent().getStringExtra("email");
			exit_car_plate_number = getIntent().getStringExtra("exits_car_plate_number");
			// Validated plates are never empty, so "" never matches one in isDataAvailable.
			exit_car_plate_number = exit_car_plate_number == null ? "" :  exit_car_plate_number;
			initView();
			initData();
		}
		
		@Override
		public void onBackPressed() {
			// With no edits the screen closes at once; otherwise the user must confirm.
			if (currentCar.equals(tempCar)) {
				finish();
			} else {
				exitConfirm();
			}
		}
		
		private void exitConfirm() {
			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.remind)
					.setMessage(R.string.confirm_save_car_information)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Confirming closes the screen without saving; cancel only dismisses
							// the dialog.
							finish();
						}
					}).setNegativeButton(R.string.cancel, null).show();

		}
		
		//处理修改车辆信息的结果
		public void SetUpdateCarInformationResult(String result) {
			try {
				JSONObject jsonobj = new JSONObject(result);
				// Same handling as the add result, but it reads the "updateFlag" key.
				boolean updateSuccess = jsonobj.getBoolean("updateFlag");
				if (updateSuccess) {
					Toast.makeText(this,
							R.string.update_car_informatoin_success,
							Toast.LENGTH_LONG).show();
					finish();
				} else {
					Toast.makeText(this,
							R.string.update_car_informatoin_failure,
							Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		//修改车辆信息的网络请求
		private void updateCarinformation(CarInformation currentCar) {
			// Same field order as the add request, except carId replaces email and useFlag keeps
			// the car's current use state.
			String[] updateKey = { "carId", "carType", "carStyle", "plateNumber", "carColor", "maxinumPassenger", "carRemarks", "useFlag" };
			task = getAsyncTask(updateKey, 603, "updateCarInfor");
			task.execute(currentCar.getCarId(),currentCar.getCarType(), currentCar.getCarStyle(),
					currentCar.getPlateNumber(), currentCar.getColor(), currentCar.getMaxPassenger(),
					currentCar.getRemark(),currentCar.getUseState());
		}
		
		@Override
		protected void setOnPostExecute(String result, int flag) {
			// The buttons are re-enabled before dispatch; flags other than 602 and 603 are
			// ignored.
			enableEvent();
			switch (flag) {
			case 602:
				setAddCarInformationResult(result);
				break;
			case 603:
				SetUpdateCarInformationResult(result);
				break;
			}
		}
		
		@Override
		protected void dealAllFailed(int flag) {
			// After the base class handles the failure, the buttons are enabled again so the user
			// can retry.
			super.dealAllFailed(flag);
			enableEvent();
		}
}
