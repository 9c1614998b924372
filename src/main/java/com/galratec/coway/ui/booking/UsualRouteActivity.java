/*
 * Lists the saved routes for the email and role given in the intent. Each onResume fetches them
 * under flag 1502, and setData rebuilds two index-aligned lists: mList for display and checkList
 * holding id and check pairs. Tapping a row offers edit, which opens SetUsualRouteActivity with
 * the row as a bundle, or delete, sent under flag 1503 and applied by deleteStatus. Checkbox
 * changes update both lists in place, and onPause sends every check state under flag 1505.
 */
package com.galratec.coway.ui.booking;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galratec.coway.R;
import com.galratec.coway.comm.BaseAsyncActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsualRouteActivity extends BaseAsyncActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
	private ListView mListView;
	private LayoutInflater mInflater;
	private MyListAdapter adapter;
	/**
	 * One map per route: every value is a string except "check", which holds a Boolean for the
	 * checkbox.
	 */
	private ArrayList<HashMap<String, Object>> mList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Same order as mList. "check" starts as the server's string and becomes Integer 1 or 0 after
	 * a toggle; changStatus writes either form as text.
	 */
	private ArrayList<HashMap<String, Object>> checkList = new ArrayList<HashMap<String, Object>>();
	private String email = "";
	private boolean isPassenger = true;
	private Button btn_addRoute;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usual_route);
		
		email = getIntent().getStringExtra("email");
		isPassenger = getIntent().getBooleanExtra("role", true);
		initView();
	}
	
	private void initView() {
		mInflater = LayoutInflater.from(UsualRouteActivity.this);
		((TextView) findViewById(R.id.title)).setText(R.string.usual_route);
		Button back = (Button) findViewById(R.id.btn_left);
		back.setText(R.string.back);
		back.setOnClickListener(this);
		
		btn_addRoute = (Button) findViewById(R.id.btn_right);
		btn_addRoute.setText(R.string.add_route);
		btn_addRoute.setOnClickListener(this);
		
		mListView = (ListView) findViewById(R.id.route_list);
		adapter = new MyListAdapter(UsualRouteActivity.this, mList);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(this);
	}
	
	/**
	 * Requests this user's routes for the current role under flag 1502; the reply reaches setData
	 * through setOnPostExecute.
	 */
	private void getAsyncTask() {
		AsyncHandle asyncHandle = getAsyncTask(new String[]{"email", "line_role"}, 
				1502, "getUserLineInfo");
		asyncHandle.execute(email, !isPassenger ? 1 : 0);
	}
	
	/**
	 * Both lists are cleared first. A JSONException stops at the failing element, so the rows
	 * parsed so far stay; the adapter is notified either way.
	 */
	public void setData(String result) {
		mList.clear();
		checkList.clear();

		try {
			JSONArray jArray = new JSONArray(result);
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject jObject = jArray.getJSONObject(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("id", jObject.getString("id"));
				map.put("origin", jObject.getString("origin"));
				map.put("origin_longitude",
						jObject.getString("origin_longitude"));
				map.put("origin_latitude",
						jObject.getString("origin_latitude"));
				map.put("destination", jObject.getString("destination"));
				map.put("destination_longitude",
						jObject.getString("destination_longitude"));
				map.put("destination_latitude",
						jObject.getString("destination_latitude"));
				map.put("beginTime", jObject.getString("beginTime"));
				map.put("num", jObject.getString("num"));
				map.put("cost", jObject.getString("cost"));
				map.put("commentdata", jObject.getString("commentdata"));
				// The row is checked only when the server's string equals "1".
				map.put("check", jObject.getString("check").equals("1") ? true
						: false);
				mList.add(map);
				
				// Keeps the raw check string beside the id, so changStatus can send it back
				// unchanged if it is never toggled.
				HashMap<String, Object> checkMap = new HashMap<String, Object>();
				checkMap.put("id", jObject.getString("id"));
				checkMap.put("check", jObject.getString("check"));
				checkList.add(checkMap);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		adapter.notifyDataSetChanged();
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			long id) {
		// A new dialog is built on each tap; position is final so both click handlers can use it.
		LinearLayout dialogView = (LinearLayout)mInflater.inflate(R.layout.usual_route_dialog, null);
		AlertDialog.Builder dialog = new AlertDialog.Builder(UsualRouteActivity.this);
		final AlertDialog alertDialog = dialog.create();
		alertDialog.setView(dialogView);
		alertDialog.show();
		
		TextView amendRoute = (TextView) dialogView.findViewById(R.id.amend_route);
		TextView deleteRoute = (TextView) dialogView.findViewById(R.id.delete_route);
		
		amendRoute.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UsualRouteActivity.this, SetUsualRouteActivity.class);
				intent.putExtra("email", email);
				intent.putExtra("role", isPassenger);
				intent.putExtra("change", true);
				// Copies every row entry into the bundle as text, so the Boolean "check" becomes
				// "true" or "false"; the other keys match what SetUsualRouteActivity.initData
				// reads.
				HashMap<String, Object> data = mList.get(position);				
				Bundle bundle = new Bundle();
				Iterator<String> iterator = data.keySet().iterator();
				while(iterator.hasNext()){
					String key = iterator.next();
					bundle.putString(key, data.get(key).toString());
				}
				intent.putExtra("data", bundle);
				// The list is fetched again when this screen resumes after the edit screen closes.
				startActivity(intent);
				alertDialog.dismiss();
			}
		});
		deleteRoute.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The delete reply carries only a status, so the index is kept for deleteStatus to
				// remove the right row.
				deleteIndex = position;
				deleteRoute(mList.get(position).get("id").toString());
				alertDialog.dismiss();
			}
		});
		
	}
	/**
	 * Holds the same list object as the activity's mList, so setData and deleteStatus changes
	 * appear after notifyDataSetChanged.
	 */
	class MyListAdapter extends BaseAdapter {
		private List<HashMap<String, Object>> mList;

		public MyListAdapter(Context context, List<HashMap<String, Object>> list) {
			this.mList = list;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Inflates a fresh row view on each call, so each row's listener belongs to its own
			// new view.
			convertView = mInflater.inflate(R.layout.usual_route_list_item,
					null);
			TextView textView = (TextView) convertView.findViewById(R.id.route);
			CheckBox checkBox = (CheckBox) convertView
					.findViewById(R.id.route_check);
			String str = "";
			if (isPassenger) {
				// The ride or drive format string is filled with time, origin, destination and
				// count, then rendered as HTML.
				str = getString(
						R.string.route_info_ride, mList.get(position).get("beginTime"),
						mList.get(position).get("origin"),
						mList.get(position).get("destination"),
						mList.get(position).get("num"));
			} else {
				str = getString(
						R.string.route_info_drive, mList.get(position).get("beginTime"),
						mList.get(position).get("origin"),
						mList.get(position).get("destination"),
						mList.get(position).get("num"));
			}
			textView.setText(Html.fromHtml(str));

			// Set before the listener is attached, so setting the initial state does not count as
			// a toggle.
			checkBox.setChecked((Boolean) mList.get(position).get("check"));

			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Updates both lists at the same index, keeping them aligned for changStatus.
					HashMap<String, Object> map = mList.get(position);
					map.put("check", isChecked);
					mList.set(position, map);

					HashMap<String, Object> checkMap = checkList.get(position);
					checkMap.put("check", isChecked ? 1 : 0);
					checkList.set(position, checkMap);
				}
			});

			return convertView;
		}
	}

	private int deleteIndex;
	
	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_right:
			// No "change" or "data" extras, so the form opens empty in save mode.
			intent = new Intent(UsualRouteActivity.this, SetUsualRouteActivity.class);
			intent.putExtra("email", email);
			intent.putExtra("role", isPassenger);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	private void deleteRoute(String id){
		// Deletes the route by id under flag 1503; deleteStatus applies the result.
		AsyncHandle asyncHandle = getAsyncTask(new String[]{"id"}, 
				1503, "deleteUserLineInfo");
		asyncHandle.execute(id);
	}
	/**
	 * On a true status, removes the remembered index from both lists to keep them aligned; a false
	 * status shows a failure toast, and unparsable JSON is only logged.
	 */
	public void deleteStatus(String result){
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(result);
			boolean status = jsonObject.getBoolean("status");
			if(status){
				mList.remove(deleteIndex);
				checkList.remove(deleteIndex);
				adapter.notifyDataSetChanged();
				Toast.makeText(this, R.string.delete_successed, Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(this, R.string.delete_failed, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Builds text such as [{id:5,check:1},{id:7,check:0}], with a comma between items but none
	 * after the last; an empty list still sends "[]".
	 */
	private void changStatus() {
		StringBuffer strbBuffer = new StringBuffer();
		for (int i = 0; i < checkList.size(); i++) {
			if (i == checkList.size() - 1) {
				strbBuffer.append("{" + "id:" + checkList.get(i).get("id"));
				strbBuffer.append(",");
				strbBuffer.append("check:" + checkList.get(i).get("check") +"}");
			} else {
				strbBuffer.append("{" + "id:" + checkList.get(i).get("id"));
				strbBuffer.append(",");
				strbBuffer.append("check:" + checkList.get(i).get("check")+"},");
			}
		}
		
		String str = "[" + strbBuffer.toString() + "]";
		
		AsyncHandle asyncHandle = getAsyncTask(new String[]{"array"}, 
				1505, "updateUserLineCheckStatus");
		asyncHandle.execute(str);
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	protected void onResume() {
		// Fetches again on every return to this screen, so edits and additions made elsewhere
		// appear.
		super.onResume();
		getAsyncTask();
	}
	@Override
	protected void onPause() {
		// Sends all check states whenever the screen leaves the foreground, including when the
		// edit screen opens.
		super.onPause();
		changStatus();
	}

	@Override
	protected void setOnPreExecute(int flag) {
		super.setOnPreExecute(flag);
		// Only the fetch and the delete show a progress dialog; the check-state update under 1505
		// runs without one.
		switch (flag) {
		case 1502:
			showProgressDialog(getString(R.string.read_data));
			break;
		case 1503:
			showProgressDialog(getString(R.string.write_data));
			break;
		default:
			break;
		}
	}
	@Override
	protected void setOnPostExecute(String result, int flag)
			throws JSONException {
		super.setOnPostExecute(result, flag);
		// The reply to the 1505 check-state update is not handled here.
		switch (flag) {
		case 1502:
			setData(result);
			break;
		case 1503:
			deleteStatus(result);
			break;
		default:
			break;
		}
	}
}
