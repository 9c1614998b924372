/*
 * Lists the user's carpool history for one role as fetched from the server, and lets the user
 * review a partner or delete records one at a time or as a batch. onResume requests the list with
 * flag 1601, and setDataList fills the shared data list from the reply. Tapping a row opens
 * operationDialog, whose choices start OpinionActivity, send a single delete, or switch the
 * adapter into checkbox mode with the llOperation bar shown. Delete requests carry flag 1602 and
 * return to deleteSelectItems. isSelectedOperation and clickedItemId carry state between the
 * dialog, the batch buttons and the server reply.
 */
package com.galratec.coway.ui.history;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galratec.coway.R;
import com.galratec.coway.comm.BaseAsyncActivity;
import com.galratec.coway.ui.carpoolingInstant.OpinionActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarpoolHistoryListActivity extends BaseAsyncActivity implements
		View.OnClickListener {

	private LinearLayout llOperation;
	private TextView title;
	private ListView mListView;
	private View waitForResult;
	private View empty;
	private Button btnBack;

	private Button btnSelectAll;
	private Button btnCancelSelectAll;
	private Button btnOk;
	private Button btnCancel;

	private ArrayList<HashMap<String,Object>> data;
	private PinyouRecordAdapter adapter;
	private String email;
	private String []operation1;
	private String []operation2;
	/**
	 * True from the moment a row's dialog opens until the operation ends. While it is true, row
	 * taps toggle checkboxes instead of opening another dialog.
	 */
	private boolean isSelectedOperation = false;
	/**
	 * Position in data of a pending single-row delete, or -1 when no delete is pending or the
	 * delete is a batch.
	 */
	private int clickedItemId = -1;

	/**
	 * Read from the intent extra, with true as the default. True requests passenger records (role
	 * 0) and false requests driver records (role 1).
	 */
	public boolean isPassenger = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.history_pinyou);

		Intent intent = getIntent();
		email = intent.getStringExtra("email");
		isPassenger = intent.getBooleanExtra(PinyouInformation.ROLE, true);
		initTitleBar();
		
		initView();
		initViewData();
	}
	
	private void initTitleBar() {
		btnBack = (Button) findViewById(R.id.btn_left);
		btnBack.setText(R.string.back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
		title = (TextView) findViewById(R.id.title);
		if (isPassenger) {
			title.setText(R.string.pinyou_history_passenger);
		} else{
			title.setText(R.string.pinyou_history_driver);
		}
	}

	private void initView() {
		llOperation = (LinearLayout) findViewById(R.id.llOperation);
		llOperation.setVisibility(View.GONE);

		btnSelectAll = (Button) findViewById(R.id.btnSelectAll);
		btnSelectAll.setOnClickListener(this);
		btnCancelSelectAll = (Button) findViewById(R.id.btnCancelSelectAll);
		btnCancelSelectAll.setOnClickListener(this);
		btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(this);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);

		waitForResult = findViewById(R.id.waitForResult);
		// The progress view stays visible until setDataList has handled the first reply.
		waitForResult.setVisibility(View.VISIBLE);

		mListView = (ListView) findViewById(android.R.id.list);
		empty = findViewById(android.R.id.empty);
		mListView.setEmptyView(empty);

		mListView.setVerticalFadingEdgeEnabled(false);
	}

	private void initViewData() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// In batch mode the tap flips the row's checkbox. Otherwise the dialog opens and
				// the flag is set, so further taps cannot stack dialogs.
				if (isSelectedOperation) {
					CheckBox cbCheck = (CheckBox) view.findViewById(R.id.cbCheck);
					cbCheck.setChecked(!cbCheck.isChecked());
				} else {
					operationDialog(position);
					isSelectedOperation = true;
				}
			}
		});

		operation1 = new String[]{getString(R.string.delete_history_record_current),getString(R.string.delete_history_record_piliang)};
		operation2 = new String[]{getString(R.string.add_judgment),getString(R.string.delete_history_record_current),getString(R.string.delete_history_record_piliang)};
		data = new ArrayList<>();
		// The adapter starts with checkboxes hidden. operationDialog and the batch buttons switch
		// them between visible and invisible.
		adapter = new PinyouRecordAdapter(this, data, email,
				View.INVISIBLE);
		mListView.setAdapter(adapter);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refetches on every resume, including the return from OpinionActivity, so the review
		// flags that operationDialog reads come from the latest reply.
		getPinyouInformationList();
	}

	private void operationDialog(final int position) {
		// Reads the flag that setDataList stored under JUDGMENT, which is the same key string as
		// REVIEW_FLAG. A value of 1 drops the review choice, so the dialog offers two items
		// instead of three.
		final int judgment = (int) data.get(position).get(PinyouInformation.REVIEW_FLAG);
		String []operations;
		if (1 == judgment) {
			operations = operation1;
		} else {
			operations = operation2;
		}
		 AlertDialog dialog = new AlertDialog.Builder(this)
		.setSingleChoiceItems(operations, -1, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (1 == judgment) {
					// Here which 0 is a single delete and 1 is batch mode. In the other branch the
					// same actions sit at 1 and 2, after the review entry at 0.
					switch (which) {
					case 0:
						HashMap<String, Object> map = adapter.getItem(position);
						if (((int) map.get(PinyouInformation.REVIEW_FLAG)) == 1) {
							
							String deleteId = String.valueOf((int) map.get(PinyouInformation.HISTORY_ID));
							// Recorded so deleteSelectItems can drop this row from data once the
							// server confirms.
							clickedItemId = position;
							deleteHistory(deleteId);
							adapter.setCheckBoxViewState(View.INVISIBLE);
						} else {
							Toast.makeText(CarpoolHistoryListActivity.this, R.string.delete_failed_due_to_unjudgment, 1000).show();
						}
						// A single delete ends the operation at once. Batch mode instead keeps the
						// flag set until the batch bar is used.
						isSelectedOperation = false;
						break;
					case 1:
						// Batch mode leaves isSelectedOperation true, so row taps now toggle
						// checkboxes.
						llOperation.setVisibility(View.VISIBLE);
						adapter.setCheckBoxViewState(View.VISIBLE);
						break;

					default:
						break;
					}

				} else {
					switch (which) {
					case 0:
						// Passes the partner's email and name, the current role, the record id and
						// its review flag to the review screen.
						Intent intent = new Intent(CarpoolHistoryListActivity.this, OpinionActivity.class);
						intent.putExtra("email", email);
						intent.putExtra("assessedEmail", data.get(position).get(PinyouInformation.EMAIL).toString());
						intent.putExtra("assessedName", data.get(position).get(PinyouInformation.USER_NAME).toString());
						intent.putExtra(PinyouInformation.ROLE, (isPassenger));
						intent.putExtra(PinyouInformation.HISTORY_ID, data.get(position).get(PinyouInformation.HISTORY_ID).toString());
						intent.putExtra(PinyouInformation.JUDGMENT, data.get(position).get(PinyouInformation.REVIEW_FLAG).toString());
						CarpoolHistoryListActivity.this.startActivity(intent);
						
						isSelectedOperation = false;
						break;
					case 1:
						HashMap<String, Object> map = adapter.getItem(position);
						// Deletion goes ahead only when the review flag is 1. Otherwise a toast
						// explains why and no request is sent.
						if (((int) map.get(PinyouInformation.REVIEW_FLAG)) == 1) {
							String deleteId = String.valueOf((int) map.get(PinyouInformation.HISTORY_ID));
							clickedItemId = position;
							deleteHistory(deleteId);
							adapter.setCheckBoxViewState(View.INVISIBLE);
						} else {
							Toast.makeText(CarpoolHistoryListActivity.this, R.string.delete_failed_due_to_unjudgment, 1000).show();
						}
						isSelectedOperation = false;
						break;
					case 2:
						llOperation.setVisibility(View.VISIBLE);
						adapter.setCheckBoxViewState(View.VISIBLE);
						break;

					default:
						break;
					}
				}
				// Redraws the rows after checkbox visibility may have changed, then closes the
				// dialog, since one choice completes it.
				adapter.notifyDataSetChanged();
				dialog.dismiss();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// Closing the dialog without a choice, by back or a touch outside, ends the
				// operation so the next tap opens a dialog again.
				isSelectedOperation = false;
			}
		}).create(); 
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	

	@Override
	public void onClick(View v) {
		// Handles the four buttons of the llOperation bar that is shown in batch mode.
		switch (v.getId()) {
		case R.id.btnSelectAll:
			adapter.selectAllItem();
			break;
		case R.id.btnCancelSelectAll:
			adapter.fanSelectItem();
			break;

		case R.id.btnOk:
			// An empty selection sends nothing and only leaves batch mode (see deleteHistory).
			// A single delete that failed leaves its position behind; this delete is a batch.
			clickedItemId = -1;
			deleteHistory(adapter.getDeleteSelectItemIds());
			break;

		case R.id.btnCancel:
			adapter.unSelectAllItem();
			llOperation.setVisibility(View.GONE);
			// Cancel ends batch mode: it clears the selections, hides the bar and the checkboxes,
			// and lets taps open dialogs again.
			isSelectedOperation = false;
			adapter.setCheckBoxViewState(View.INVISIBLE);
			break;
		default:
			break;
		}
	}
	
	public void setDataList(String result) {
		// Clears first so that each reload replaces the earlier records instead of adding to them.
		data.clear();
		try {
			// "1" means the server returned no records
			if (!"1".equals(result)) {
				JSONArray localJsonArray;
				localJsonArray = new JSONArray(result);
				for (int i = 0; i < localJsonArray.length(); i++) {
					JSONObject localJsonObject = localJsonArray.getJSONObject(i);
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put(PinyouInformation.HISTORY_ID, localJsonObject.getInt(PinyouInformation.HISTORY_ID));
					map.put(PinyouInformation.EMAIL, localJsonObject.getString(PinyouInformation.EMAIL));
					map.put(PinyouInformation.USER_NAME, localJsonObject.getString(PinyouInformation.USER_NAME));
					map.put(PinyouInformation.PHONE, localJsonObject.getString(PinyouInformation.PHONE));
					// Server dates carry seconds and milliseconds. They are parsed and reformatted
					// down to minutes for display.
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
					CharSequence str = localJsonObject.getString(PinyouInformation.CARPOOL_DATE);
					Calendar mCalendar = Calendar.getInstance();
					mCalendar.setTime(dateFormat.parse(str.toString()));
					String dateStr = DateFormat.format("yyyy-MM-dd kk:mm", mCalendar).toString();
					map.put(PinyouInformation.CARPOOL_DATE, dateStr);
					map.put(PinyouInformation.DESTINATION, localJsonObject.getString(PinyouInformation.DESTINATION));
					// Stored under JUDGMENT, which is the same string as REVIEW_FLAG, so
					// operationDialog finds it by REVIEW_FLAG.
					map.put(PinyouInformation.JUDGMENT, localJsonObject.getInt(PinyouInformation.REVIEW_FLAG));
					data.add(map);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// A reply that breaks off keeps the records read before it; they are shown all the same.
		adapter.setListData(data);
		adapter.notifyDataSetChanged();
		// Hides the progress view whether or not parsing succeeded.
		waitForResult.setVisibility(View.GONE);
	}

	public void deleteSelectItems(String result) {
		try {
			JSONObject object = new JSONObject(result);
			// The reply is a JSON object whose DELETE_FLAG boolean reports success. A reply that
			// fails to parse leaves the bar and isSelectedOperation as they were.
			boolean isDeleteSuccess = object.getBoolean(PinyouInformation.DELETE_FLAG);
			if (isDeleteSuccess) {
				adapter.deleteSelectItem();
				// For a single delete, the stored position is removed from data and reset to -1.
				// For a batch, clickedItemId is already -1, so only adapter.deleteSelectItem runs.
				if (clickedItemId != -1) {
					data.remove(clickedItemId);
					clickedItemId = -1;
					adapter.notifyDataSetChanged();
				}
				Toast.makeText(this, "operate successed", 1000).show();
			} else {
				Toast.makeText(this, "operate failed", 1000).show();
			}
			// Either outcome hides the batch bar and ends the operation.
			llOperation.setVisibility(View.GONE);
			isSelectedOperation = false;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void getPinyouInformationList() {
		String []getListKey = new String[]{
				"email",
				PinyouInformation.ROLE,
		};
		AsyncHandle asyncHandle = getAsyncTask(getListKey,
				1601, "getCarpoolHistory");
		// Values follow the key order: the user's email, then role 0 for passenger or 1 for
		// driver.
		asyncHandle.execute(email,(isPassenger ? 0 : 1));
	}

	/**
	 * deleteIds is one history id for a single delete, or the adapter's selection string for a
	 * batch.
	 */
	private void deleteHistory(String deleteIds) {
		if (!TextUtils.isEmpty(deleteIds)) {
			String []getListKey = new String[]{
					PinyouInformation.ROLE,
					PinyouInformation.DELETE_HISTORY_ID_LIST,
			};
			AsyncHandle asyncHandle = getAsyncTask(getListKey,
					1602, "deleteCarpoolHistory");
			// Role goes first and the ids second, matching the key array. The reply is routed back
			// by flag 1602.
			asyncHandle.execute((isPassenger ? 0 : 1), deleteIds);
		} else {
			adapter.setCheckBoxViewState(View.INVISIBLE);
			isSelectedOperation = false;
			llOperation.setVisibility(View.GONE);
		}
	}

	@Override
	protected void setOnPostExecute(String result, int flag) {
		// The flags match those given to getAsyncTask: 1601 for the list fetch and 1602 for
		// deletes. Any other flag is ignored.
		switch (flag) {
		case 1601:
			setDataList(result);
			break;
		case 1602:
			deleteSelectItems(result);
			break;

		default:
			break;
		}
	}

}
