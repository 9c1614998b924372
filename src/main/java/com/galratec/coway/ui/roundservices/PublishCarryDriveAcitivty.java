/*
 * Lets the user publish a chauffeur service described by three text fields and an on/off status.
 * onCreate sends a load request by email (code 1703), and the reply fills the form and the
 * checkbox. The right button first switches the form into editing and then saves everything (code
 * 1702). Leaving the screen sends the checkbox alone (code 1704), but only when it differs from
 * lastChecked. Every request goes through getAsyncTask, and each reply comes back through
 * setOnPostExecute, which routes it by that integer code.
 */
package com.galratec.coway.ui.roundservices;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.TextView;
import android.widget.Toast;

import com.galratec.coway.R;
import com.galratec.coway.comm.BaseAsyncActivity;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishCarryDriveAcitivty extends BaseAsyncActivity implements OnClickListener {
	private Button btnBack;
	private Button btnSave;
	private TextView title;

	private EditText etServicesTime;
	private EditText etServiceCategory;
	private EditText etPay;
	private CheckBox cbBeginCarryDrive;

	private TextView tvBit1, tvBit2, tvBit3;
	private CarryDriveInformation currentCarryDriveInformation;
	private String email;
	/**
	 * Set to true by any text edit through MyTextWatcher, and cleared after a load or a successful
	 * save. While it is true, the back button asks for confirmation before finishing.
	 */
	private boolean isDataChanged = false;
	/**
	 * Status last known on the server (loaded, saved or sent). onPause compares the checkbox against
	 * it.
	 */
	private boolean lastChecked = false;
	private InputMethodManager imm;

	/**
	 * true means view mode: the fields are disabled and the right button reads edit. false means
	 * edit mode, where the right button saves.
	 */
	private boolean isViewOrEdit = true;
	/**
	 * Holds only the most recent request. Each new request replaces it, and the status-change
	 * handler reads from it.
	 */
	private AsyncHandle task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publicsh_carry_driver);
		email = getIntent().getStringExtra("email");
		initView();
		// initView runs first so every view exists before the load reply reaches
		// getMYPublishResult.
		initViewData();

	}

	private void initView() {
		btnBack = (Button) findViewById(R.id.btn_left);
		btnBack.setText(R.string.back);
		btnBack.setOnClickListener(this);
		btnSave = (Button) findViewById(R.id.btn_right);
		btnSave.setText(R.string.save);
		btnSave.setOnClickListener(this);
		title = (TextView) findViewById(R.id.title);
		title.setText(R.string.carrying_drive);

		etServicesTime = (EditText) findViewById(R.id.etServicesTime);
		// Each field gets its own watcher instance, but all of them write the same activity
		// fields.
		etServicesTime.addTextChangedListener(new MyTextWatcher());
		etServicesTime.setOnClickListener(this);
		etServiceCategory = (EditText) findViewById(R.id.etServiceCategory);
		etServiceCategory.addTextChangedListener(new MyTextWatcher());
		etPay = (EditText) findViewById(R.id.etPay);
		etPay.addTextChangedListener(new MyTextWatcher());
		cbBeginCarryDrive = (CheckBox) findViewById(R.id.cbBeginCarryDrive);

		tvBit1 = (TextView) findViewById(R.id.tvBit1);
		tvBit2 = (TextView) findViewById(R.id.tvBit2);
		tvBit3 = (TextView) findViewById(R.id.tvBit3);

		// The form starts in view mode, and the load reply can switch it to edit mode.
		viewOrEdit(true);

	}

	@Override
	protected void onPause() {
		super.onPause();
		/**
		 * 当完成开关按钮改变时，及时把数据上传到服务器
		 */
		if (cbBeginCarryDrive.isChecked() != lastChecked) {
			if (cbBeginCarryDrive.isChecked()) {
				changedCarryDriveState(1);
			} else {
				changedCarryDriveState(0);
			}
			lastChecked = cbBeginCarryDrive.isChecked();
		}
	}

	private void initViewData() {
		currentCarryDriveInformation = new CarryDriveInformation();
		getDataFromServer();
		// This only starts the load. The setText calls in getMYPublishResult fire the watchers
		// later, so that method clears the flag again.
		isDataChanged = false;
		imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

	}

	private void showOrHiddenOfTheBitView(boolean isShow) {
		if (isShow) {
			tvBit1.setVisibility(View.VISIBLE);
			tvBit2.setVisibility(View.VISIBLE);
			tvBit3.setVisibility(View.VISIBLE);
			Toast.makeText(this, R.string.complete_the_data_need, Toast.LENGTH_LONG).show();
		} else {
			tvBit1.setVisibility(View.INVISIBLE);
			tvBit2.setVisibility(View.INVISIBLE);
			tvBit3.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			if (isDataChanged) {

				new AlertDialog.Builder(this)
						.setTitle(R.string.remind)
						.setMessage(R.string.carry_drive_changed)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();

							}
						}).setNegativeButton(R.string.cancel, null).setCancelable(true).show();
			} else {
				finish();
			}

			break;
		/**
		 * 保存按钮以及编辑按钮
		 */
		case R.id.btn_right:

			// The first press enables editing, and a press while editing saves.
			if (isViewOrEdit) {
				viewOrEdit(false);
			} else {
				saveDataToServer();

			}
			break;
		default:
			break;
		}
	}

	private void saveDataToServer() {
		// Closes the soft keyboard before validation, whether or not the data turns out complete.
		imm.hideSoftInputFromWindow(btnSave.getWindowToken(), 0);
		// 如果数据完整
		if (isDataAvailable()) {
			currentCarryDriveInformation.setServerTime(etServicesTime.getText().toString());
			currentCarryDriveInformation.setServerRange(etServiceCategory.getText().toString());
			currentCarryDriveInformation.setCharge(etPay.getText().toString());
			currentCarryDriveInformation.setServerTime(etServicesTime.getText().toString());
			if (cbBeginCarryDrive.isChecked()) {
				currentCarryDriveInformation.setServerStatus(1);
			} else {
				currentCarryDriveInformation.setServerStatus(0);
			}

			String[] addKey = { "email", "serverTime", "serverRange", "charge", "serverStatus" };
			// The keys pair by position with the execute arguments (email, serverTime,
			// serverRange, charge, serverStatus). Code 1702 routes the reply to setPublishResult.
			task = getAsyncTask(addKey, 1702,
					"publishCharffeurServer");
			task.execute(email, currentCarryDriveInformation.getServerTime(),
					currentCarryDriveInformation.getServerRange(),
					currentCarryDriveInformation.getCharge(),
					currentCarryDriveInformation.getServerStatus());

		} else {
			// By this point isDataAvailable has already unchecked the box.
			showOrHiddenOfTheBitView(true);
		}
	}

	public void setPublishResult(String result) {
		try {
			boolean flag;

			// The reply must be JSON with a boolean publishFlag. Invalid JSON or a missing key
			// ends in the catch, which only logs, and the form stays in edit mode.
			flag = new JSONObject(result).getBoolean("publishFlag");

			if (flag){
				Toast.makeText(this, R.string.save_successed, 1000).show();
				isViewOrEdit = true;
				isDataChanged =false;
				// The status just saved becomes the new baseline for onPause, so leaving the
				// screen does not resend it.
				lastChecked =(currentCarryDriveInformation.getServerStatus()==0)?false:true;
				viewOrEdit(isViewOrEdit);
				isDataChanged = false;
				
			}
			else
				Toast.makeText(this, R.string.save_failed, 1000).show();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

/**
 * 检查数据完整性
 * @return
 */
	private boolean isDataAvailable() {
		boolean flag = false;

		// Text is checked only for emptiness, so a field holding just spaces counts as filled.
		if (!TextUtils.isEmpty(etServicesTime.getText().toString())
				&& !TextUtils.isEmpty(etServicesTime.getText().toString())
				&& !TextUtils.isEmpty(etServiceCategory.getText().toString())
				&& !TextUtils.isEmpty(etPay.getText().toString())) {

			flag = true;
		} else {
			// A failed check also unchecks the box. Because the watchers call this method,
			// clearing any field turns the status off.
			cbBeginCarryDrive.setChecked(false);
		}

		return flag;
	}

	/**
	 * The checkbox is not touched here; its enabled state is driven only by MyTextWatcher.
	 */
	private void viewOrEdit(boolean viewOrEdit) {
		isViewOrEdit = viewOrEdit;
		etServicesTime.setEnabled(!viewOrEdit);
		etPay.setEnabled(!viewOrEdit);
		etServiceCategory.setEnabled(!viewOrEdit);
		if (viewOrEdit) {
			btnSave.setText(R.string.edit);
		} else {
			btnSave.setText(R.string.save);
		}

	}

	private void getDataFromServer() {
		String queryKey[] = { "email" };
		// Code 1703 routes the reply to getMYPublishResult.
		task = getAsyncTask(queryKey, 1703,
				"getMyCharffeur");
		task.execute(email);
	}

	/**
	 * Handles code 1703. An empty JSON object means nothing is published yet, so the form opens in
	 * edit mode with the markers hidden. Otherwise the fields and checkbox are filled and
	 * lastChecked is set to match.
	 */
	public void getMYPublishResult(String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			// The default is edit mode, and only a non-empty object switches to view mode.
			isViewOrEdit = false;
			if (jsonObject.length() > 0) {
				isViewOrEdit = true;
				currentCarryDriveInformation = new CarryDriveInformation();
				currentCarryDriveInformation.setCharge(jsonObject.getString("charge"));
				currentCarryDriveInformation.setServerRange(jsonObject.getString("serverRange"));
				currentCarryDriveInformation.setServerTime(jsonObject.getString("serverTime"));
				currentCarryDriveInformation.setServerStatus(jsonObject.getInt("serverStatus"));
				etPay.setText(currentCarryDriveInformation.getCharge());
				etServiceCategory.setText(currentCarryDriveInformation.getServerRange());
				etServicesTime.setText(currentCarryDriveInformation.getServerTime());

				if (currentCarryDriveInformation.getServerStatus() == 0) {
					cbBeginCarryDrive.setChecked(false);
					lastChecked = false;
				} else {
					lastChecked = true;
					cbBeginCarryDrive.setChecked(true);
				}
				// The setText calls above ran the watchers and set the flag, so it is cleared
				// here. Otherwise a freshly loaded form would prompt on back.
				isDataChanged = false;
			}

			if (isViewOrEdit) {
				viewOrEdit(true);
			} else {
				viewOrEdit(false);
				showOrHiddenOfTheBitView(false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 改变开关的状态
	private void changedCarryDriveState(int carryDriveState) {
		String[] changedKey = { "serverType", "email", "serverStatus" };
		task = getAsyncTask(changedKey, 1704,
				"changeAroundServer");
		// The first argument is serverType 1. The parking screen calls the same changeAroundServer
		// method with 2.
		task.execute(1, email, carryDriveState);
	}

	// 开关的返回结果
	public void setChangedCarryDriveStateResult(String result) {
		try {
			// The outcome is only printed. A false changeFlag or an exception does not restore the
			// checkbox or lastChecked.
			String s = (String) task.get();
			boolean flag = new JSONObject(s).getBoolean("changeFlag");
			System.out.println("server flag changed: " + flag);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void setOnPostExecute(String result, int flag) {
		// The codes must match those passed to getAsyncTask: 1703 load, 1702 save, 1704 status.
		switch (flag) {
		case 1703:
			getMYPublishResult(result);
			break;
		case 1702:
			setPublishResult(result);
			break;

		case 1704:
			setChangedCarryDriveStateResult(result);
			break;
		default:
			break;
		}

	}

	private class MyTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			// The checkbox can be toggled only while all fields are filled. An incomplete form
			// disables it, and isDataAvailable has also unchecked it.
			if (isDataAvailable()) {
				cbBeginCarryDrive.setEnabled(true);
				cbBeginCarryDrive.setClickable(true);
			} else {
				cbBeginCarryDrive.setEnabled(false);
				cbBeginCarryDrive.setClickable(false);
			}

			isDataChanged = true;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

	}

}
