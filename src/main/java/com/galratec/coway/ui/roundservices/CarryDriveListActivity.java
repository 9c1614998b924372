/*
 * Lists carry/drive service providers fetched from the server and lets the user narrow them by sex
 * and by a service-category text. Each onStart calls searchDataFromServer with the held filter,
 * which starts an async task tagged 1701. Its reply reaches setOnPostExecute, which hands it to
 * setDataList to rebuild the list shared with CarryDriveListAdapter. The right title button opens
 * a search panel: the radio group sets currentSex at once, while Search reads the category text,
 * sends a new request and returns to the results. currentSex and currentServerCategory carry the
 * last filter between these calls.
 */
package com.galratec.coway.ui.roundservices;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galratec.coway.R;
import com.galratec.coway.comm.BaseAsyncActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carry/drive service list
 */
public class CarryDriveListActivity extends BaseAsyncActivity
		implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
	private Button btnBack;
	private Button btnStartSearch;
	private TextView tvTitle;

	private View waitForResult;
	private ListView mListView;
	/**
	 * Shared by reference with the adapter built in initView, and setDataList edits this list in
	 * place, so it must not be reassigned after initView or the adapter would keep showing the old
	 * list.
	 */
	private List<CarryDriveInformation> carryDriveInformationList;
	private CarryDriveListAdapter adapter;
	private RelativeLayout searchLayout;
	private RelativeLayout searchResultLayout;
	private Button btnSearch;
	private Button btnCancel;
	private RadioGroup rgSex;
	private EditText etServerCategory;

	private String email;
	/**
	 * Sex filter of the last or pending search, one of the ParkingSpaceInformation SEX_ constants;
	 * it starts as SEX_ALL and changes as soon as a radio button is picked, before any search is
	 * sent.
	 */
	private int currentSex;
	private String currentServerCategory;

	private AsyncHandle task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		email = getIntent().getStringExtra("email");
		setContentView(R.layout.carrry_drive_list);
		initView();
		// initViewData must follow initView because it toggles layouts that initView looks up.
		initViewData();
	}

	private void initView() {
		btnBack = (Button) findViewById(R.id.btn_left);
		btnBack.setText(R.string.back);
		btnBack.setOnClickListener(this);
		btnStartSearch = (Button) findViewById(R.id.btn_right);
		btnStartSearch.setText(R.string.search);
		btnStartSearch.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.title);
		tvTitle.setText(R.string.carry_drive_service);

		mListView = (ListView) findViewById(android.R.id.list);

		searchLayout = (RelativeLayout) findViewById(R.id.rlSearchLayout);
		searchResultLayout = (RelativeLayout) findViewById(R.id.rlSearchResultLayout);
		btnSearch = (Button) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(this);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		rgSex = (RadioGroup) findViewById(R.id.rgSex);
		rgSex.setOnCheckedChangeListener(this);
		etServerCategory = (EditText) findViewById(R.id.etServerCategory);

		// Set listview empty view

		mListView.setEmptyView(findViewById(android.R.id.empty));

		// Set listview data list

		carryDriveInformationList = new ArrayList<CarryDriveInformation>();
		adapter = new CarryDriveListAdapter(this, carryDriveInformationList);
		mListView.setAdapter(adapter);

		waitForResult = findViewById(R.id.waitForResult);
	}

	private void initViewData() {
		viewOfSearchOrResult(false);
		currentSex = ParkingSpaceInformation.SEX_ALL;
		currentServerCategory = "";

	}

	@Override
	protected void onStart() {
		// onStart runs on every return to this screen, for instance after the dialer opened from a
		// row, so the list is fetched again each time with whatever filter is held then.
		super.onStart();
		/**
		 * reload the data with the last search conditions
		 */
		searchDataFromServer(currentSex, currentServerCategory);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSearch:
			startToSearch();
			break;
		case R.id.btnCancel:
			// Cancel only hides the panel: a sex already picked stays in currentSex and is used by
			// the next reload in onStart, while typed category text is dropped unless Search was
			// pressed.
			viewOfSearchOrResult(false);
			break;
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_right:
			viewOfSearchOrResult(true);
			break;
		default:
			break;

		}
	}

	private void startToSearch() {
		currentServerCategory = etServerCategory.getText().toString();

		searchDataFromServer(currentSex, currentServerCategory);
		viewOfSearchOrResult(false);
	}

	public void setDataList(String result) {
		try {
			// Old rows are cleared first, so an empty reply or a reply of exactly "1" ends with an
			// empty list; neither of those two replies is parsed.
			this.carryDriveInformationList.clear();
			if (!TextUtils.isEmpty(result)) {
				if (!"1".equals(result)) {
					JSONArray jsonArray = new JSONArray(result);
					for (int i = 0; i < jsonArray.length(); i++) {
						// Every element must be a JSON object holding all seven keys read below;
						// getString or getInt on a missing key throws JSONException and ends the
						// loop. Example: with three elements where the second lacks the charge
						// key, one row is shown and the error toast appears.
						JSONObject jsonObject = (JSONObject) jsonArray
								.get(i);
						CarryDriveInformation newCarryDriveInformation = new CarryDriveInformation();
						newCarryDriveInformation
								.setUserName(jsonObject
										.getString(ParkingSpaceInformation.SERVER_USER_NAME));
						newCarryDriveInformation
								.setPhoneNumber(jsonObject
										.getString(ParkingSpaceInformation.SERVER_PHONE_NUMBER));
						newCarryDriveInformation
								.setSex(jsonObject
										.getInt(ParkingSpaceInformation.SERVER_SEX));
						newCarryDriveInformation
								.setServerTime(jsonObject
										.getString(ParkingSpaceInformation.SERVER_TIME));
						newCarryDriveInformation
								.setServerRange(jsonObject
										.getString("serverRange"));
						newCarryDriveInformation
								.setCharge(jsonObject
										.getString(ParkingSpaceInformation.SERVER_CHARGE));
						newCarryDriveInformation
								.setUpdateTime(jsonObject
										.getString(ParkingSpaceInformation.SERVER_UPDATE_TIME));
						carryDriveInformationList.add(newCarryDriveInformation);
					}
				}else{
					waitForResult.setVisibility(View.GONE);
				}
			}else{
				waitForResult.setVisibility(View.GONE);
			}
			adapter.notifyDataSetChanged();
			waitForResult.setVisibility(View.GONE);
		} catch (JSONException e) {
			e.printStackTrace();
			// An unreadable reply shows what was read of it, no old rows, and says so.
			adapter.notifyDataSetChanged();
			waitForResult.setVisibility(View.GONE);
			Toast.makeText(this, R.string.get_date_erroe, Toast.LENGTH_SHORT).show();
		}
	}

	private void searchDataFromServer(int _sex, String _serverCategory) {
		currentSex = _sex;
		currentServerCategory = _serverCategory;
		// The keys are listed in the same order as the three values handed to execute below.
		String[] queryKey = { ParkingSpaceInformation.EMAIL,
				ParkingSpaceInformation.SERVER_SEX,
				"serverRange" };
		// The flag 1701 comes back in setOnPostExecute and must match the case there, or the reply
		// is ignored.
		task = getAsyncTask(queryKey,
				1701,
				"getCharffeurServer");
		task.execute(email, _sex, _serverCategory);
		// setDataList hides this progress view again on every path, including a failed parse.
		waitForResult.setVisibility(View.VISIBLE);
	}

	/**
	 * true shows the search panel and hides the results; false does the reverse, so exactly one of
	 * the two is visible after any call.
	 */
	private void viewOfSearchOrResult(boolean viewOfSearchOrResult) {

		if (viewOfSearchOrResult) {
			searchLayout.setVisibility(View.VISIBLE);
			searchResultLayout.setVisibility(View.GONE);
		} else {
			searchLayout.setVisibility(View.GONE);
			searchResultLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.rbAll:
			currentSex = ParkingSpaceInformation.SEX_ALL;
			break;
		case R.id.rbMale:
			currentSex = ParkingSpaceInformation.SEX_MAN;
			break;
		case R.id.rbFemale:
			currentSex = ParkingSpaceInformation.SEX_WOMAN;
			break;
		}
	}

	@Override
	protected void setOnPostExecute(String result, int flag) {
		switch (flag) {
		case 1701:
			setDataList(result);
			break;
		default:
			break;
		}
	}
}
