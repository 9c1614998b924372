/*
 * Lists carpool partners, grouped by line, for the user named in the launching intent. initView
 * reads the email and role, takes the search range from the preferences helper, and starts an
 * async request. When the reply arrives, setDate parses the JSON array into mGroupList, with one
 * map per checked line, and mChildList, with one list of partner maps per line. The adapter holds
 * these same two list objects, so new rows appear by appending to them and then calling
 * notifyDataSetChanged. Each partner row can open the phone dialer with that partner's number.
 */
package com.galratec.coway.ui.booking;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galratec.coway.R;
import com.galratec.coway.comm.BaseAsyncActivity;
import com.galratec.coway.ui.settings.SharedPreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拼车伙伴Activity
 */
public class PartnerActivity extends BaseAsyncActivity implements
		ExpandableListView.OnChildClickListener {
	/**
	 * 列表
	 */
	private ExpandableListView mListView;
	/**
	 * 列表适配器
	 */
	private ExpandableListAdapter adapter;
	/**
	 * 设置Group中的数据
	 */
	private List<HashMap<String, Object>> mGroupList = new ArrayList<HashMap<String, Object>>();
	/**
	 * 设置mGroupList中对应的每一个child的数据
	 */
	private List<List<HashMap<String, Object>>> mChildList = new ArrayList<List<HashMap<String, Object>>>();
	/**
	 * 布局初始化
	 */
	private LayoutInflater mInflater;
	/**
	 * 搜索范围
	 */
	private float range;
	/**
	 * Preferences helper opened for the current email; here it is read only once, for the search
	 * range.
	 */
	private SharedPreferenceUtils shared;
	/**
	 * 邮箱
	 */
	private String email = "";
	/**
	 * 是否为乘客
	 */
	private boolean isPassenger = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initView, because its findViewById calls need it.
		setContentView(R.layout.usual_route_partner);
		initView();

	}
	/**
	 * 初始化控件
	 */
	private void initView() {
		// The extras are read first because the preferences lookup below needs the email, and
		// getAsyncTask sends the email and the role.
		email = getIntent().getStringExtra("email");
		isPassenger = getIntent().getBooleanExtra("role", true);

		shared = SharedPreferenceUtils.getIntance(this, email);
		range = shared.getSearchSize();
		mInflater = LayoutInflater.from(this);
		((TextView) findViewById(R.id.title)).setText(R.string.partner);
		findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
		Button back = (Button) findViewById(R.id.btn_left);
		back.setText(R.string.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mListView = (ExpandableListView) findViewById(R.id.list);
		// The request is started before the adapter is attached; because the lists are shared, the
		// adapter picks up the rows whenever setDate fills them.
		getAsyncTask();
		adapter = new ExpandableListAdapter(mGroupList, mChildList);
		mListView.setAdapter(adapter);
		mListView.setOnChildClickListener(this);

	}
	/**
	 * 获取数据
	 */
	private void getAsyncTask() {
		// The three parameter names are listed in the same order as the three values passed to
		// execute below.
		AsyncHandle asyncHandle = getAsyncTask(new String[] { "email", "range",
				"line_role" }, 1506, "getLinePartner");
		// The role is sent as a number: 0 for a passenger, 1 for a driver.
		asyncHandle.execute(email, range, isPassenger?0:1);
	}

	@Override
	protected void setOnPreExecute(int flag) {
		super.setOnPreExecute(flag);
		showProgressDialog(getString(R.string.read_data));
	}
	@Override
	protected void setOnPostExecute(String result, int flag)
			throws JSONException {
		super.setOnPostExecute(result, flag);
		// The flag is not checked, since this screen starts only one request; the raw reply text
		// goes straight to the parser.
		setDate(result);
	}

	/**
	 * 为列表设置数据
	 * 
	 * @param result
	 */
	public void setDate(String result) {
		// Each array entry adds its child list and then its group, so a group is only added once
		// its children were read. This keeps index i of mGroupList matched to index i of
		// mChildList. A parse error stops the loop; entries added before it stay and are shown.
		try {
			JSONArray jArray = new JSONArray(result);
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject jObject = jArray.getJSONObject(i);
				JSONObject jObjectGroup = jObject.getJSONObject("checkedLine");
				JSONArray jArrayChild = jObject.getJSONArray("partnerArray");
				setChildDate(jArrayChild);
				setGroupDate(jObjectGroup);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The lists are only ever appended to and never cleared, so a second reply would add its
		// lines after the first.
		adapter.notifyDataSetChanged();
	}

	/**
	 * 设置Group组件的数据
	 * 
	 * @param jObjectGroup
	 * @throws JSONException
	 */
	private void setGroupDate(JSONObject jObjectGroup) throws JSONException {
		// getString turns non-string JSON values into text, so a numeric num of 3 is stored as
		// "3"; a missing key throws and ends the loop in setDate.
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("beginTime", jObjectGroup.getString("beginTime"));
		map.put("origin", jObjectGroup.getString("origin"));
		map.put("destination", jObjectGroup.getString("destination"));
		map.put("num", jObjectGroup.getString("num"));
		mGroupList.add(map);
	}

	/**
	 * 设置Group中对应Child的数据
	 * 
	 * @param jArrayChild
	 * @throws JSONException
	 */
	private void setChildDate(JSONArray jArrayChild) throws JSONException {
		// Each partner needs all nine keys. If one key is missing, the method throws before the
		// list is added, so that line's partly built partner list is dropped.
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < jArrayChild.length(); i++) {
			JSONObject jObject = jArrayChild.getJSONObject(i);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("email", jObject.getString("email"));
			map.put("origin", jObject.getString("origin"));
			map.put("destination", jObject.getString("destination"));
			map.put("beginTime", jObject.getString("beginTime"));
			map.put("num", jObject.getString("num"));
			map.put("cost", jObject.getString("cost"));
			map.put("commentdata", jObject.getString("commentdata"));
			map.put("userName", jObject.getString("userName"));
			map.put("phoneNumber", jObject.getString("phoneNumber"));
			list.add(map);
		}
		mChildList.add(list);
	}

	/**
	 * Group中的子条目点击时触发此事件
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// Returning false leaves the click unhandled, so the list view's default handling goes on.
		return false;
	}

	/**
	 * 自定义展开列表适配器
	 * 
	 */
	class ExpandableListAdapter extends BaseExpandableListAdapter {
		/**
		 * 设置Group中的数据
		 */
		private List<HashMap<String, Object>> groupList;
		/**
		 * 设置mGroupList中对应的每一个child的数据
		 */
		private List<List<HashMap<String, Object>>> childList;

		/**
		 * 展开列表适配器构造方法
		 * 
		 * @param groupList
		 * @param childList
		 */
		public ExpandableListAdapter(
				List<HashMap<String, Object>> groupList,
				List<List<HashMap<String, Object>>> childList) {
			super();
			this.groupList = groupList;
			this.childList = childList;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return childList.get(groupPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Child ids are the child's position alone, so the third partner of every group has id
			// 2.
			return childPosition;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			// A fresh row is inflated on every call instead of reusing convertView, so the
			// visibility and listener set below always start from the layout's defaults.
			convertView = mInflater.inflate(R.layout.partner_expand_child, null);
			TextView name = (TextView) convertView
					.findViewById(R.id.tvUserName);
			TextView time = (TextView) convertView.findViewById(R.id.tvTime);
			TextView num = (TextView) convertView.findViewById(R.id.tvNum);
			TextView cost = (TextView) convertView.findViewById(R.id.tvCost);
			TextView start = (TextView) convertView.findViewById(R.id.tvStart);
			TextView destination = (TextView) convertView
					.findViewById(R.id.tvDestination);
			TextView mark = (TextView) convertView.findViewById(R.id.tvMark);
			ImageView callImage = (ImageView) convertView
					.findViewById(R.id.ivCall);

			name.setText(getString(R.string.partner_route_info_name, childList
					.get(groupPosition).get(childPosition).get("userName")));
			name.setTag(childList.get(groupPosition).get(childPosition)
					.get("email"));
			time.setText(getString(R.string.partner_route_info_date, childList
					.get(groupPosition).get(childPosition).get("beginTime")));
			num.setText(getString(R.string.partner_route_info_num, childList
					.get(groupPosition).get(childPosition).get("num")));
			cost.setText(getString(R.string.partner_route_info_cost, childList
					.get(groupPosition).get(childPosition).get("cost")));
			start.setText(getString(R.string.partner_route_info_start,
					childList.get(groupPosition).get(childPosition)
							.get("origin")));
			destination.setText(getString(R.string.partner_route_info_end,
					childList.get(groupPosition).get(childPosition)
							.get("destination")));
			// An empty comment hides the remark line with GONE so it takes no space; otherwise the
			// line is shown with the comment text.
			if (childList.get(groupPosition).get(childPosition)
					.get("commentdata").equals("")) {
				mark.setVisibility(View.GONE);
			} else {
				mark.setVisibility(View.VISIBLE);
				mark.setText(getString(R.string.partner_route_info_mark,
						childList.get(groupPosition).get(childPosition)
								.get("commentdata")));
			}

			// The number is copied into a final local so the click listener below can still use
			// this row's number after getChildView returns.
			final String phoneNum = childList.get(groupPosition)
					.get(childPosition).get("phoneNumber").toString();
			callImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// matches needs the whole string to fit: a 1 followed by exactly ten digits.
					// "12345678901" dials, while a number with a leading + or with only ten digits
					// does nothing.
					if (phoneNum.matches("1[\\d]{10}")) {
						// ACTION_DIAL only opens the dialer with the number filled in; the user
						// still has to place the call.
						Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri
								.parse("tel:" + phoneNum));
						startActivity(callIntent);
					}
				}
			});

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// This count assumes mChildList has an entry at every group index; setDate keeps that
			// by adding a line's children before its group.
			return childList.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groupList.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return groupList.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// Like the child rows, each group row is inflated anew rather than reused.
			convertView = mInflater.inflate(R.layout.expand_group, null);
			TextView textView = (TextView) convertView
					.findViewById(R.id.info_group);
			String string;
			// The role picks between the passenger and the driver format string; both take
			// beginTime, origin, destination and num, in that order.
			if (isPassenger) {
				string = getString(R.string.route_info_ride, groupList
						.get(groupPosition).get("beginTime"), groupList
						.get(groupPosition).get("origin"), groupList.get(
						groupPosition).get("destination"),
						groupList.get(groupPosition).get("num"));
			} else {
				string = getString(R.string.route_info_drive, groupList
						.get(groupPosition).get("beginTime"), groupList.get(
						groupPosition).get("origin"), groupList.get(
						groupPosition).get("destination"),
						groupList.get(groupPosition).get("num"));
			}
			// The formatted text is parsed as HTML, so markup in the string resources is rendered
			// rather than shown as text.
			textView.setText(Html.fromHtml(string));

			ImageView imageView = (ImageView) convertView
					.findViewById(R.id.arrow);
			// The arrow points down for an expanded line and right for a collapsed one.
			if (isExpanded) {
				imageView.setImageResource(R.drawable.arrow_down_selector);
			} else {
				imageView.setImageResource(R.drawable.arrow_right_selector);
			}
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Returning true lets child rows take clicks, which the list passes on to
			// onChildClick.
			return true;
		}
	}

}
