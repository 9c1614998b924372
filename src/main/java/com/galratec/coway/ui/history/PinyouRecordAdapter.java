/*
 * Binds carpool history records, each a HashMap keyed by "username", "reviewFlag", "historyId",
 * "email" and others, into rows of R.layout.history_pinyou_record with a per-row checkbox for
 * multi-select deletion. addFlag puts a "flag" key into every map, and that key is the only
 * selection state: the bulk select methods, the checkbox listener and both delete methods read or
 * write it. Only rows whose "reviewFlag" is 1 can be selected. getDeleteSelectItemIds must run
 * before deleteSelectItem to capture the ids, because deleteSelectItem removes the flagged maps
 * from the list.
 */
package com.galratec.coway.ui.history;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galratec.coway.R;
import com.galratec.coway.ui.carpoolingInstant.OpinionActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PinyouRecordAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * Held by reference, not copied, so the flags written here and the removals in
	 * deleteSelectItem change the caller's list as well.
	 */
	private List<HashMap<String, Object>> mList;
	private Context mContext;
	private String myEmail;
	// 复选框的隐藏状态
	private int checkBoxViewState;

	/**
	 * Scratch list that getDeleteSelectItemIds and deleteSelectItem both clear and refill; it
	 * holds the flagged maps from whichever of them ran last.
	 */
	ArrayList<HashMap<String, Object>> deleteList;

	public PinyouRecordAdapter(Context mContext,
			List<HashMap<String, Object>> mList, String email,
			int checkboxViewState) {
		this.mContext = mContext;
		this.mList = mList;
		this.myEmail = email;
		mInflater = LayoutInflater.from(this.mContext);
		this.checkBoxViewState = checkboxViewState;
		addFlag();

		deleteList = new ArrayList<HashMap<String, Object>>();
	}

	// 添加标记到列表中
	private void addFlag() {
		// Overwrites any earlier selection with false, so the maps passed in must be mutable, and
		// every map gains the key that later (Boolean) casts depend on.
		for (int i = 0; i < mList.size(); i++) {
			mList.get(i).put("flag", false);
		}
	}

	public void setCheckBoxViewState(int checkboxViewState) {
		this.checkBoxViewState = checkboxViewState;
		notifyDataSetChanged();
	}

	/**
	 * 更新列表
	 * 
	 * @param mList
	 */
	public void setListData(List<HashMap<String, Object>> mList) {
		// Nothing is redrawn here; the caller has to trigger a refresh for the new list to appear.
		this.mList = mList;
		addFlag();
	}

	/**
	 * 反选项目
	 */
	public void fanSelectItem() {
		for (int i = 0; i < mList.size(); i++) {
			// 判断此行能否被编辑,0,不能;1,能
			if (1 == (Integer) mList.get(i).get("reviewFlag")) {
				// Example: a reviewable row with flag false becomes true and one with true becomes
				// false; rows with reviewFlag 0 keep their flag untouched.
				boolean currentSelect = (Boolean) mList.get(i).get("flag");
				mList.get(i).put("flag", !currentSelect);
			}
		}
		this.notifyDataSetChanged();
	}

	/**
	 * 全选项目
	 */
	public void selectAllItem() {
		for (int i = 0; i < mList.size(); i++) {
			// 判断此行能否被编辑,0,不能;1,能
			if (1 == (Integer) mList.get(i).get("reviewFlag")) {
				mList.get(i).put("flag", true);
			}

		}
		notifyDataSetChanged();
	}

	/**
	 * 全不选项目
	 */
	public void unSelectAllItem() {
		for (int i = 0; i < mList.size(); i++) {
			// 判断此行能否被编辑,0,不能;1,能
			if (1 == (Integer) mList.get(i).get("reviewFlag")) {
				mList.get(i).put("flag", false);
			}

		}
		notifyDataSetChanged();
	}

	/**
	 * Reused across calls and emptied at the start of each getDeleteSelectItemIds, so the returned
	 * string never carries ids from a previous call.
	 */
	private StringBuffer result = new StringBuffer();

	/**
	 * 获取所有要删除行的id
	 * 
	 * @return 格式：ids = 1,2,3
	 */
	public String getDeleteSelectItemIds() {
		if (result.length() > 0) {
			result.delete(0, result.length());
		}

		deleteList.clear();
		// Rebuilds deleteList from the current flags, so the ids always reflect the latest
		// checkbox state.
		for (HashMap<String, Object> map : mList) {
			if ((Boolean) map.get("flag")) {
				deleteList.add(map);

			}
		}

		for (HashMap<String, Object> map : deleteList) {
			result.append(String.valueOf((Integer) map.get("historyId")) + ",");
		}

		// Drops the trailing comma. Example: flagged historyIds 4 and 9 build "4,9," and return
		// "4,9"; with nothing flagged the result is an empty string.
		if (result.length() > 0) {
			result.delete(result.length() - 1, result.length());
		}
		return result.toString();
	}

	/**
	 * 删除列表中数据
	 */
	public void deleteSelectItem() {
		// Uses the same pass as getDeleteSelectItemIds; the removed maps keep flag true but are no
		// longer in mList.
		deleteList.clear();
		for (HashMap<String, Object> map : mList) {
			if ((Boolean) map.get("flag")) {
				deleteList.add(map);
			}
		}

		// 界面中删除
		mList.removeAll(deleteList);

		notifyDataSetChanged();

		// 关闭复选框
		setCheckBoxViewState(View.INVISIBLE);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public HashMap<String, Object> getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Captured by the listeners below, so each listener acts on the row that was bound in this
		// call.
		final HashMap<String, Object> map = mList.get(position);
		ViewHolder viewHolder = null;
		// View-holder reuse: the layout is inflated and its children looked up only when no
		// recycled view is offered; otherwise the holder comes from the view's tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.history_pinyou_record,
					null);
			viewHolder = new ViewHolder();
			viewHolder.tvUserName = (TextView) convertView
					.findViewById(R.id.tvUserName);
			viewHolder.tvPingJia = (TextView) convertView
					.findViewById(R.id.tvPingJia);
			viewHolder.tvPinyouTime = (TextView) convertView
					.findViewById(R.id.tvPinyouTime);
			viewHolder.tvDestination = (TextView) convertView
					.findViewById(R.id.tvDestination);
			viewHolder.ivCall = (ImageView) convertView
					.findViewById(R.id.ivCall);
			viewHolder.cbCheck = (CheckBox) convertView
					.findViewById(R.id.cbCheck);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.tvUserName
				.setText(Html.fromHtml(mContext.getString(
						R.string.history_record_username, map.get("username"))));
		// reviewFlag 0 means not yet reviewed, so the label shows un_judgmented and stays enabled;
		// any other value shows judgmented and disables it.
		final int judgment = (Integer) map.get("reviewFlag");
		if (0 == judgment) {
			viewHolder.tvPingJia.setText(R.string.un_judgmented);
			viewHolder.tvPingJia.setEnabled(true);

		} else {
			viewHolder.tvPingJia.setText(R.string.judgmented);
			viewHolder.tvPingJia.setEnabled(false);

		}
		final String judgmentEmail = map.get("email").toString();
		final String judgmentName = map.get("username").toString();
		final String historyId = map.get("historyId").toString();
		final String reviewFlag = map.get("reviewFlag").toString();
		viewHolder.tvPingJia.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent opinionIntent = new Intent(mContext,
						OpinionActivity.class);
				opinionIntent.putExtra("email", myEmail);
				opinionIntent.putExtra("assessedEmail", judgmentEmail);
				opinionIntent.putExtra("assessedName", judgmentName);
				// Casts the context to CarpoolHistoryListActivity, so the adapter must be built
				// with that activity, or this click throws ClassCastException.
				opinionIntent.putExtra("role",
						((CarpoolHistoryListActivity) mContext).isPassenger);
				opinionIntent.putExtra("historyId", historyId);
				opinionIntent.putExtra("reviewFlag", reviewFlag);
				mContext.startActivity(opinionIntent);
			}
		});

		viewHolder.tvPinyouTime.setText(Html.fromHtml(mContext.getString(
				R.string.history_record_pinyoutime, map.get("carpoolDate"))));
		viewHolder.tvDestination.setText(Html.fromHtml(mContext.getString(
				R.string.history_record_destination, map.get("destination"))));
		viewHolder.ivCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The number is read when the icon is clicked; a null or empty number does
				// nothing. ACTION_CALL dials directly, which needs the CALL_PHONE permission.
				String phonenumber = (String) map.get("phone");
				if (!TextUtils.isEmpty(phonenumber)) {
					Intent callIntent = new Intent();
					callIntent.setData(Uri.parse("tel:" + phonenumber));
					callIntent.setAction(Intent.ACTION_CALL);
					mContext.startActivity(callIntent);
				}
			}
		});
		// Visibility follows the shared state, but the check below always hides the box on rows
		// that are not yet reviewed.
		viewHolder.cbCheck.setVisibility(checkBoxViewState);

		if (0 == judgment) {
			viewHolder.cbCheck.setVisibility(View.INVISIBLE);
		}
		// 复用的视图仍带着上一行的监听器，先移除以免改写其他行的标记
		viewHolder.cbCheck.setOnCheckedChangeListener(null);
		viewHolder.cbCheck.setChecked((Boolean) map.get("flag"));
		viewHolder.cbCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Writes by the position captured at bind time; a row with reviewFlag 0 is
						// always forced back to false.
						if (1 == judgment) {
							mList.get(position).put("flag", isChecked);
						} else {
							mList.get(position).put("flag", false);
						}
					}
				});

		return convertView;
	}

	private static class ViewHolder {
		public TextView tvUserName;
		public TextView tvPingJia;
		public TextView tvPinyouTime;
		public TextView tvDestination;
		public ImageView ivCall;
		public CheckBox cbCheck;
	}

}
