/*
 * Shows and edits a person's occupation, company, education, school and major for the email passed
 * in the intent. onCreate starts a load request with code 801, and setData fills the fields from
 * the JSON reply. The right button switches to edit mode and then sends the fields unchecked as a
 * code 802 update, whose reply updateState handles. The base class callbacks route replies by
 * code. When the intent's flag is not 101, the edit button is hidden.
 */
package com.galratec.coway.ui.detailInfo;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galratec.coway.R;
import com.galratec.coway.comm.BaseAsyncActivity;
import com.galratec.coway.ui.common.EditTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkDegreeInfo extends BaseAsyncActivity {

	private EditTextView profession, company, degree, graduateSchool, major;
	private Button btnRight;
	private View waitView;
	private ProgressBar progressBar;
	private TextView waitText;
	private String email;
	private int flag;
	/**
	 * Set to true by the first tap on btnRight, and back to false only by a successful save reply.
	 */
	private boolean isEdit = false;

	private void initAsyncView() {
		waitView = findViewById(R.id.wait);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		waitText = (TextView) findViewById(R.id.warm_text);
		// After a failed load, tapping the wait text repeats the load request.
		waitText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getAsyncTask();
			}
		});
	}

	/**
	 * Keeps btnRight unclickable until the fields are filled.
	 */
	private void getDateIng() {
		btnRight.setClickable(false);
		progressBar.setVisibility(View.VISIBLE);
		waitText.setText(R.string.read_data);
	}

	private void getDateFail() {
		progressBar.setVisibility(View.GONE);
		waitText.setText("获取数据失败\n点此刷新！");
	}

	/**
	 * Reveals the form by hiding the wait overlay.
	 */
	private void getDateSucceed() {
		btnRight.setClickable(true);
		waitView.setVisibility(View.GONE);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.work_degree_info);
		email = getIntent().getStringExtra("email");
		// Defaults to 101 when absent. Only 101 keeps the edit button visible.
		flag = getIntent().getIntExtra("flag", 101);
		initAsyncView();
		initView();
		getAsyncTask();
	}

	private void initView() {
		((TextView) findViewById(R.id.title)).setText(R.string.work_degree);
		Button btnLeft = (Button) findViewById(R.id.btn_left);
		btnLeft.setText(R.string.back);
		btnLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				WorkDegreeInfo.this.finish();
			}
		});

		btnRight = (Button) findViewById(R.id.btn_right);
		btnRight.setText(R.string.edit);
		profession = (EditTextView) findViewById(R.id.profession);
		company = (EditTextView) findViewById(R.id.company);
		degree = (EditTextView) findViewById(R.id.degree);
		graduateSchool = (EditTextView) findViewById(R.id.graduate_school);
		major = (EditTextView) findViewById(R.id.major);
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
		if (flag != 101) {
			btnRight.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The "email" key is paired with the execute argument. Code 801 selects the load branches
	 * below.
	 */
	private void getAsyncTask(){
		AsyncHandle asyncHandle = getAsyncTask(new String[] { "email" }, 801,
				"getOccupationInfor");
		asyncHandle.execute(email);
	}
	private void setData(String result) {
		// An empty or unparsable response shows the retry text; btnRight stays unclickable.
		if (!result.equals("")) {
			try {
				JSONObject jObject = new JSONObject(result);
				profession.setEditText(jObject.getString("occupation"));
				company.setEditText(jObject.getString("company"));
				degree.setEditText(jObject.getString("education"));
				graduateSchool.setEditText(jObject.getString("school"));
				major.setEditText(jObject.getString("major"));
				getDateSucceed();
			} catch (JSONException e) {
				e.printStackTrace();
				getDateFail();
			}
		} else {
			getDateFail();
		}
	}
	/**
	 * A missing or non-boolean updateFlag is treated like a failed save. In both cases edit mode
	 * stays on.
	 */
	private void updateState(String result){
		try {
			JSONObject jObject = new JSONObject(result);
			if (jObject.getBoolean("updateFlag")) {
				Toast.makeText(WorkDegreeInfo.this, R.string.save_successed, Toast.LENGTH_SHORT).show();
				isEdit = !isEdit;
				isEditInfo(isEdit);
				((Button) findViewById(R.id.btn_right)).setText(R.string.edit);
			} else {
				Toast.makeText(this, R.string.save_failed, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.save_failed, Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Focus moves to a separate focus view, so no edit field keeps focus after switching modes.
	 */
	private void isEditInfo(boolean isEdit) {
		profession.setEditEnabled(isEdit);
		company.setEditEnabled(isEdit);
		degree.setEditEnabled(isEdit);
		graduateSchool.setEditEnabled(isEdit);
		major.setEditEnabled(isEdit);
		findViewById(R.id.focus).requestFocus();
	}

	/**
	 * Sends the fields without validation. The value order must match the key array.
	 */
	private void saveInfo() {
		AsyncHandle asyncHandle = getAsyncTask(new String[] { "email","occupation","company","education","school","major" }, 802,
				"updateOccupationInfor");
		asyncHandle.execute(email,profession.getText(),company.getText(),degree.getText(),graduateSchool.getText(),major.getText());
	}

	/**
	 * Only loading shows progress.
	 */
	@Override
	protected void setOnPreExecute(int flag) {
		super.setOnPreExecute(flag);
		switch (flag) {
		case 801:
			getDateIng();
			break;

		default:
			break;
		}
	}

	@Override
	protected void setOnPostExecute(String result, int flag) throws JSONException {
		super.setOnPostExecute(result, flag);
		switch (flag) {
		case 801:
			setData(result);
			break;
		case 802:
			updateState(result);
			break;
		default:
			break;
		}
	}

	/**
	 * A failed save is not handled here, so edit mode stays on.
	 */
	@Override
	protected void dealAllFailed(int flag) {
		super.dealAllFailed(flag);
		switch (flag) {
		case 801:
			getDateFail();
			break;

		default:
			break;
		}
	}
}
