/*
 * Runs a three-page rating screen for one user: five slider scores, a checklist of problems, and
 * free text up to 400 characters. The Pre and Next buttons step a page index clamped to 0..2, and
 * setView shows the one panel that matches it. Commit reads the sliders into seekValues, joins
 * them and problemChecked into comma-separated strings, and sends request 13001. A response with
 * assessFlag true triggers request 13002 to update the trip's review flag, then closes the screen.
 * problemChecked is filled in initView and kept in step by the list adapter's checkbox listeners,
 * one 0/1 entry per problem.
 */
package com.galratec.coway.ui.carpoolingInstant;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galratec.coway.R;
import com.galratec.coway.comm.BaseAsyncActivity;
import com.galratec.coway.ui.common.MySeekBarView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OpinionActivity extends BaseAsyncActivity implements View.OnClickListener, TextWatcher {
	// 获取的Intent
	private String email;
	private String assessedEmail;
	private String assessedName;
	private String historyId;
	/**
	 * Sent unchanged as the value of the review-flag parameter in updateAssessStatus.
	 */
	private String reviewFlag;
	// 返回按钮
	private Button btnBack;
	// 评价页面
	private Button BtnPre;
	private Button BtnNext;
	private Button BtnCommit;
	private ScrollView seekOpinion;
	private RelativeLayout checkComplain;
	private RelativeLayout Opinion;
	// 拖动条、问题列表、输入框
	private MySeekBarView courtesy;
	private MySeekBarView clean;
	private MySeekBarView safety;
	private MySeekBarView credit;
	private MySeekBarView worthwhile;
	private ListView problemListView;
	private ProblemAdapter problemAdapter;
	private EditText textOpinion;
	private TextView textNum;
	// 最大字数和页面标识
	private static final int MAXLENGTH = 400;
	/**
	 * Page indices must stay contiguous from 0 to 2, because onClick moves between pages by adding
	 * or subtracting 1.
	 */
	private static final int SEEKOPINION_FLAG = 0;
	private static final int CHECKCOMPLAIN_FLAG = 1;
	private static final int TEXTOPINION_FLAG = 2;
	private String[] problems;
	/**
	 * Rebuilt on each commit in the fixed order courtesy, clean, safety, credit, worthwhile, so
	 * that order sets each score's position in creditStr.
	 */
	private ArrayList<Integer> seekValues = new ArrayList<Integer>();

	/**
	 * Index i holds 1 if problem i is checked and 0 otherwise, matching the order of the problems
	 * array.
	 */
	private ArrayList<Integer> problemChecked = new ArrayList<Integer>();

	private int flag;

	/**
	 * Comes from the "role" extra. It picks the driver or rider problem list, the assessedRole
	 * value sent (1 or 0) and which review-flag parameter is updated.
	 */
	private boolean isPassenger = true;

	/**
	 * Only back and commit are toggled; Pre and Next stay usable while a request runs.
	 */
	private void enableEvent() {
		btnBack.setClickable(true);
		BtnCommit.setClickable(true);
	}

	private void disableEvent() {
		btnBack.setClickable(false);
		BtnCommit.setClickable(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.assess_layout);

		email = getIntent().getStringExtra("email");
		assessedEmail = getIntent().getStringExtra("assessedEmail");
		assessedName = getIntent().getStringExtra("assessedName");
		historyId = getIntent().getStringExtra("historyId");
		reviewFlag = getIntent().getStringExtra("reviewFlag");

		// A missing "role" extra counts as passenger.
		isPassenger = getIntent().getBooleanExtra("role", true);

		initView();
	}

	private void initView() {
		((TextView) findViewById(R.id.title)).setText(R.string.opinion);
		findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
		btnBack = (Button) findViewById(R.id.btn_left);
		btnBack.setText(R.string.back);
		btnBack.setOnClickListener(this);

		BtnPre = (Button) findViewById(R.id.pre);
		BtnPre.setOnClickListener(this);
		BtnNext = (Button) findViewById(R.id.next);
		BtnNext.setOnClickListener(this);
		BtnCommit = (Button) findViewById(R.id.commit);
		BtnCommit.setOnClickListener(this);
		seekOpinion = (ScrollView) findViewById(R.id.seek_opinion);
		checkComplain = (RelativeLayout) findViewById(R.id.check_complain);
		Opinion = (RelativeLayout) findViewById(R.id.opinion);

		TextView name = (TextView) findViewById(R.id.name);
		name.setText(assessedName);

		courtesy = (MySeekBarView) findViewById(R.id.courtesy);
		clean = (MySeekBarView) findViewById(R.id.clean);
		safety = (MySeekBarView) findViewById(R.id.safety);
		credit = (MySeekBarView) findViewById(R.id.credit);
		worthwhile = (MySeekBarView) findViewById(R.id.worthwhile);

		problemListView = (ListView) findViewById(R.id.problems);
		problemListView.setVerticalFadingEdgeEnabled(false);

		if (isPassenger) {
			problems = getResources().getStringArray(R.array.report_problem_driver);
		} else {
			problems = getResources().getStringArray(R.array.report_problem_rider);
		}
		// Seeds one 0 per problem so every index exists before the adapter reads or sets it.
		for (int i = 0; i < problems.length; i++) {
			problemChecked.add(0);
		}
		problemAdapter = new ProblemAdapter(this, problems);
		problemListView.setAdapter(problemAdapter);

		textOpinion = (EditText) findViewById(R.id.text_opinion);
		textOpinion.addTextChangedListener(this);
		textNum = (TextView) findViewById(R.id.text_num);
		// The filter caps input at MAXLENGTH, so the counter shown in afterTextChanged never goes
		// past 400.
		InputFilter[] fArray = new InputFilter[1];
		fArray[0] = new InputFilter.LengthFilter(MAXLENGTH);
		textOpinion.setFilters(fArray);
		textNum.setText(getResources().getString(R.string.text_num, 0, MAXLENGTH));

		setView(SEEKOPINION_FLAG);
	}

	/**
	 * Each known flag shows exactly one panel: Pre is hidden on the first page and Commit appears
	 * only on the last. Any other value is stored but changes no visibility.
	 */
	private void setView(int flag) {
		this.flag = flag;
		switch (flag) {
		case SEEKOPINION_FLAG:
			BtnPre.setVisibility(View.INVISIBLE);
			BtnNext.setVisibility(View.VISIBLE);
			BtnCommit.setVisibility(View.INVISIBLE);
			seekOpinion.setVisibility(View.VISIBLE);
			checkComplain.setVisibility(View.GONE);
			Opinion.setVisibility(View.GONE);
			break;
		case CHECKCOMPLAIN_FLAG:
			BtnPre.setVisibility(View.VISIBLE);
			BtnNext.setVisibility(View.VISIBLE);
			BtnCommit.setVisibility(View.INVISIBLE);
			seekOpinion.setVisibility(View.GONE);
			checkComplain.setVisibility(View.VISIBLE);
			Opinion.setVisibility(View.GONE);
			break;
		case TEXTOPINION_FLAG:
			BtnPre.setVisibility(View.VISIBLE);
			BtnNext.setVisibility(View.INVISIBLE);
			BtnCommit.setVisibility(View.VISIBLE);
			seekOpinion.setVisibility(View.GONE);
			checkComplain.setVisibility(View.GONE);
			Opinion.setVisibility(View.VISIBLE);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.pre:
			// Clamps at the first page. From 0 it stays 0; from 2 it goes to 1.
			flag = flag - 1 <= 0 ? 0 : flag - 1;
			setView(flag);
			break;
		case R.id.next:
			// Clamps at the last page. From 1 it goes to 2; from 2 it stays 2.
			flag = flag + 1 < TEXTOPINION_FLAG ? flag + 1 : TEXTOPINION_FLAG;
			setView(flag);
			break;
		case R.id.commit:
			// Cleared first so a second commit, for example after a failed request, does not
			// append five more scores.
			seekValues.clear();
			seekValues.add(courtesy.getValue());
			seekValues.add(clean.getValue());
			seekValues.add(safety.getValue());
			seekValues.add(credit.getValue());
			seekValues.add(worthwhile.getValue());
			commitAssess();
			break;
		default:
			break;
		}
	}

	private void commitAssess() {
		// Back and commit become unclickable here. setOnPostExecute and dealAllFailed make them
		// clickable again.
		disableEvent();
		// Strips the list brackets and spaces, e.g. [3, 5, 4, 2, 5] becomes "3,5,4,2,5";
		// problemChecked [0, 1, 0] becomes "0,1,0".
		String creditStr = seekValues.toString().replace("[", "").replace("]", "").replace(" ", "");
		String complainStr = problemChecked.toString().replace("[", "").replace("]", "").replace(" ", "");
		String assessStr = textOpinion.getText().toString();
		// The parameter names are listed in the same order as the six values passed to execute
		// below. The code 13001 is what setOnPreExecute and setOnPostExecute switch on.
		AsyncHandle asyncHandle = getAsyncTask(new String[] { "assessedEmail", "assessedRole", "creditStr",
				"complainStr", "assess", "assessEmail" }, 13001, "assessUser");
		asyncHandle.execute(assessedEmail, isPassenger ? 1 : 0, creditStr, complainStr, assessStr, email);
	}

	/**
	 * Closes the screen only when assessFlag is true. A false flag, a missing key or malformed
	 * JSON ends in the catch or falls through, leaving the page open with its buttons re-enabled.
	 */
	public void getAssessStatus(String result) {
		try {
			JSONObject jsonObj = new JSONObject(result);
			boolean assessFlag = jsonObj.getBoolean("assessFlag");
			if (assessFlag) {
				// The status update is sent before finish. Its response (code 13002) gets no
				// handling in setOnPostExecute beyond re-enabling the buttons.
				updateAssessStatus();
				finish();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void updateAssessStatus() {
		String param;
		// A passenger rates the driver, so the driver's review flag is the one updated; otherwise
		// the passenger's.
		if (isPassenger) {
			param = "driverReviewFlag";
		} else {
			param = "passengerReviewFlag";
		}
		AsyncHandle asyncHandle = getAsyncTask(new String[] { "historyId", param }, 13002,
				"updateAssessStatus");
		asyncHandle.execute(historyId, reviewFlag);
	}

	@Override
	protected void setOnPreExecute(int code) {
		super.setOnPreExecute(code);
		// Only the rating request shows a progress dialog; 13002 runs without one.
		switch (code) {
		case 13001:
			showProgressDialog(getString(R.string.read_data));
			break;
		}

	}

	@Override
	protected void setOnPostExecute(String result, int code) throws JSONException {
		super.setOnPostExecute(result, code);
		// Runs for every request code, so back and commit become clickable again before the result
		// is examined.
		enableEvent();
		switch (code) {
		case 13001:
			getAssessStatus(result);
			break;
		}
	}

	@Override
	protected void dealAllFailed(int code) {
		super.dealAllFailed(code);
		enableEvent();
	}

	class ProblemAdapter extends BaseAdapter {

		private String[] problemList;

		public ProblemAdapter(Context context, String[] problemList) {
			this.problemList = problemList;
		}

		@Override
		public int getCount() {
			return problemList.length;
		}

		@Override
		public Object getItem(int position) {
			return problemList[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, ignoring convertView, so each checkbox gets its
			// state fresh from problemChecked.
			final View view = getLayoutInflater().inflate(R.layout.problem_list_item_checkbox, null);
			CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
			checkBox.setText(problemList[position]);
			// Guards an index beyond the seeded entries by adding a 0 entry instead of reading
			// past the list's end.
			if (problemChecked.size() <= position) {
				checkBox.setChecked(false);
				problemChecked.add(0);
			} else {
				checkBox.setChecked(problemChecked.get(position) != 0);
			}
			// The listener is attached after setChecked, so restoring the saved state does not
			// write back into problemChecked.
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					problemChecked.set(position, isChecked ? 1 : 0);
				}
			});
			return view;
		}

	}

	@Override
	public void afterTextChanged(Editable s) {
		// The length counted is after the length filter, e.g. "12/400" style output with at most
		// 400.
		textNum.setText(getResources().getString(R.string.text_num, s.toString().length(), MAXLENGTH));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
