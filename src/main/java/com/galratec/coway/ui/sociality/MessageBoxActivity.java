/*
 * Shows the user's messages as an expandable list with three groups, labelled by the
 * messagebox_friends_request, messagebox_replay_blog and messagebox_replay_system strings. On
 * every resume and every tap of the reload button, it sends three async requests one after
 * another, each using the email from the starting intent. Each JSON reply is parsed into a list of
 * string maps holding HTML-marked title, content and reply text, and that list is stored at its
 * group's index. Group headers are built and the adapter refreshed only at the end of the chain or
 * on a failure. Tapping a child opens BlogContentInfoActivity for that child's id.
 */
package com.galratec.coway.ui.sociality;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galratec.coway.R;
import com.galratec.coway.comm.BaseAsyncActivity;
import com.galratec.coway.ui.common.EmotionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageBoxActivity extends BaseAsyncActivity {

	private ExpandableListView expandListView;
	private MyExpandAdapter myExpandAdapter;
	/**
	 * One map per group header under the key "groupList". It stays empty until getGroupData runs,
	 * which keeps getGroupCount at 0, so no group shows before then.
	 */
	private List<HashMap<String, String>> mGroupList = new ArrayList<HashMap<String, String>>();
	/**
	 * One child list per group, at indexes 0 to 2; each child maps id, title, content and reply.
	 */
	private List<List<HashMap<String, String>>> mChildList = new ArrayList<List<HashMap<String, String>>>();

	private Button leftButton = null;
	private Button rightButton = null;
	private TextView textView = null;
	private String myEmail = "";
	/**
	 * Public and static so other screens can read which group the last opened child came from: 0,
	 * 1 or 2, or -1 until a child is tapped.
	 */
	public static int GROUPITEMCHECKED = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messagebox);
		
		// Taken from the starting intent; used for every request and passed on to the opened item.
		myEmail = getIntent().getStringExtra("email");

		expandListView = (ExpandableListView) findViewById(R.id.messagebox_list);

		textView = (TextView) findViewById(R.id.title);
		textView.setText(R.string.messages);

		leftButton = (Button) findViewById(R.id.btn_left);
		rightButton = (Button) findViewById(R.id.btn_right);
		leftButton.setText(R.string.back_community);
		rightButton.setText(R.string.main_reload);
		
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getChildData();
			}

		});

		expandListView
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						// Each branch records the group in GROUPITEMCHECKED and passes on the
						// email and the child's id; the third group sends flag 1, the first two
						// send flag 0.
						if(groupPosition == 0) {
							GROUPITEMCHECKED = 0;
							Intent intent = new Intent(MessageBoxActivity.this,
									BlogContentInfoActivity.class);
							intent.putExtra("email", myEmail);
							intent.putExtra("id", mChildList.get(groupPosition)
									.get(childPosition).get("id").toString());
							intent.putExtra("flag", 0);
							startActivity(intent);
						}else if(groupPosition == 1){
							GROUPITEMCHECKED = 1;
							Intent intent = new Intent(MessageBoxActivity.this,
									BlogContentInfoActivity.class);
							intent.putExtra("email", myEmail);
							intent.putExtra("id", mChildList.get(groupPosition)
									.get(childPosition).get("id").toString());
							intent.putExtra("flag", 0);
							startActivity(intent);
						}else{
							GROUPITEMCHECKED = 2;
							Intent intent = new Intent(MessageBoxActivity.this,
									BlogContentInfoActivity.class);
							intent.putExtra("email", myEmail);
							intent.putExtra("id", mChildList.get(groupPosition)
									.get(childPosition).get("id").toString());
							intent.putExtra("flag", 1);
							startActivity(intent);
						}
						// Returning false leaves the click unconsumed by this listener.
						return false;
					}
				});

		myExpandAdapter = new MyExpandAdapter();
		expandListView.setAdapter(myExpandAdapter);
		// One list per group from the start; each request's reply replaces its group's list.
		for (int i = 0; i < 3; i++) {
			mChildList.add(new LinkedList<HashMap<String, String>>());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads each time the screen comes back, so the counts refresh after an item has been
		// viewed.
		getChildData();
	}
	
	/**
	 * Clears first so that repeated calls keep exactly three groups, in the same order as the
	 * indexes of mChildList.
	 */
	private void getGroupData() {
		mGroupList.clear();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("groupList", getResources().getString(R.string.messagebox_friends_request));
		mGroupList.add(map);

		HashMap<String, String> map1 = new HashMap<String, String>();
		map1.put("groupList", getResources().getString(R.string.messagebox_replay_blog));
		mGroupList.add(map1);

		HashMap<String, String> map2 = new HashMap<String, String>();
		map2.put("groupList", getResources().getString(R.string.messagebox_replay_system));
		mGroupList.add(map2);
	}

	private void getChildData() {
		
		// 1331 starts the chain 1331 → 1332 → 1333. Groups are built and the adapter refreshed
		// only after 1333 arrives or a request fails.
		sendMessageBoxBlogFromAsync(1331,"getMyRelateServlet");
	}

	/**
	 * Starts a task for the given servlet, tagged with flag. The same flag comes back to
	 * setOnPostExecute or dealAllFailed, and that is how the chain tells which step has ended.
	 */
	private void sendMessageBoxBlogFromAsync(int flag,String servlet){
		AsyncHandle asyncHandle = getAsyncTask(new String[] { "email" },
				flag, servlet);
		asyncHandle.execute(myEmail);
	}
	
	/**
	 * Turns a JSON array reply into child maps. Each element needs email, type, id, title, content
	 * and total, plus unview on the branch taken here. A missing key, or a reply that is not an
	 * array, throws JSONException, which is caught outside the loop, so the list keeps only the
	 * items parsed before the error and may be empty.
	 */
	public LinkedList<HashMap<String, String>> getMessageBoxBlogFromAsync(
			String result) {
		LinkedList<HashMap<String, String>> listChild = new LinkedList<HashMap<String, String>>();

		String strContent = getString(R.string.content);
		String strTitle = getString(R.string.blog_title);
		String strFriendReply = getString(R.string.friend_reply);
		String strFriendReplyNum = getString(R.string.friend_reply_num);

		try {
			JSONArray jsonArray = new JSONArray(result);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);

				String email = jsonObject.getString("email");
				String type = jsonObject.getString("type");
				String id = jsonObject.getString("id");
				String title = jsonObject.getString("title");
				String content = jsonObject.getString("content");

				if (type.equals("1")) {
					content = "<font color='black'><b>" + strContent
							+ "</b></font>" + content;
				} else if (type.equals("2")) {
					content = "<font color='black'><b>" + strContent
							+ "</b></font>" + content;
				} else {
					content = "<font color='black'><b>" + strContent
							+ "</b></font>" + content;
				}
				// Title and content are stored as HTML with a bold black label in front;
				// setViewChildItem later renders them with Html.fromHtml.
				title = "<font color='black'><b>" + strTitle
						+ "</b></font>" + title;
				// The reply text is built as a bold label, then the total in green italics, then a
				// second bold label. For total "3" it renders as friend_reply, a green italic 3,
				// then friend_reply_num.
				String reply = "";
				if (email.equals(email)) {
					String totalReply = jsonObject.getString("total");
					String unViewReply = jsonObject.getString("unview");
					if (unViewReply.equals("0")) {
						reply = "<font color='black'><b>" + strFriendReply
								+ "</b></font>"
								+ "<font color='green'><i>"
								+ totalReply + "</i></font>"
								+ "<font color='black'><b>"
								+ strFriendReplyNum + "</b></font>";

					} else {
						reply = "<font color='black'><b>" + strFriendReply
								+ "</b></font>" + "<font color='green'><i>"
								+ totalReply + "</i></font>"
								+ "<font color='black'><b>" + strFriendReplyNum
								+ "</b></font>";
					}

				} else {
					String totalReply = jsonObject.getString("total");
					reply = "<font color='black'><b>" + strFriendReply
							+ "</b></font>" + "<font color='green'><i>"
							+ totalReply + "</i></font>"
							+ "<font color='black'><b>" + strFriendReplyNum
							+ "</b></font>";
				}
				listChild.add(getChildDate(id, title, content, reply));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return listChild;
	}

	/**
	 * Packs one child under the keys that the adapter and the click listener read.
	 */
	private HashMap<String, String> getChildDate(String id, String title,
			String content, String reply) {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("id", id);
		hashMap.put("title", title);
		hashMap.put("content", content);
		hashMap.put("reply", reply);
		return hashMap;
	}

	@Override
	protected void setOnPreExecute(int flag) {
		super.setOnPreExecute(flag);
		// Shown before each of the three requests in the chain.
		showProgressDialog(getString(R.string.read_data));
	}
	
	@Override
	protected void setOnPostExecute(String result, int flag)
			throws JSONException {
		super.setOnPostExecute(result, flag);
		// the three lists are loaded one after another
		switch (flag) {
		case 1331:
			// The index passed to set sets which group the parsed list belongs to: 1331 → 0, 1332
			// → 1, 1333 → 2.
			mChildList.set(0, getMessageBoxBlogFromAsync(result));
			// A step starts the next request only when its own reply arrives, so within one chain
			// the requests never run together.
			sendMessageBoxBlogFromAsync(1332,"getMessageBoxTitleServlet");
			break;
		case 1332:
			mChildList.set(1, getMessageBoxBlogFromAsync(result));
			sendMessageBoxBlogFromAsync(1333,"getUserAllBlogMessage");
			break;
		case 1333:
			mChildList.set(2, getMessageBoxBlogFromAsync(result));
			// Groups appear only from this point, because getGroupCount depends on mGroupList.
			getGroupData();
			myExpandAdapter.notifyDataSetChanged();
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void dealAllFailed(int flag) {
		// Groups are built even after a failure so the screen still lists them. Each group then
		// shows the list from its last successful reply, or the empty list created in onCreate.
		super.dealAllFailed(flag);
		getGroupData();
		myExpandAdapter.notifyDataSetChanged();
	}

	class ChildItem {
		TextView tv_content;
		TextView tv_reply;
		TextView tv_title;
	}

	class MyExpandAdapter extends BaseExpandableListAdapter {

		@Override
		public int getGroupCount() {
			return mGroupList.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// onCreate puts three lists into mChildList, so each of the three group positions has
			// a list to count.
			return mChildList.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mGroupList.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return mChildList.get(groupPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		/**
		 * Inflates a fresh header view on every call. The count shows the size of the group's
		 * list, so a group with two messages reads "(2)", and the arrow image follows the expanded
		 * state.
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			LinearLayout linearLayout = (LinearLayout) getLayoutInflater()
					.inflate(R.layout.messagebox_level_one, null);
			TextView textView = (TextView) linearLayout
					.findViewById(R.id.textView_level_one);
			TextView textViewCount = (TextView) linearLayout
					.findViewById(R.id.textView_count);
			textView.setText(mGroupList.get(groupPosition).get("groupList")
					.toString());
			if(mChildList.size() <= 0) {
			textViewCount.setText("(" + (0) + ")");
			} else {
				textViewCount.setText("(" + (mChildList.get(groupPosition).size()) + ")");
			}
			ImageView arrow = (ImageView) linearLayout
					.findViewById(R.id.messagebox_arrow);
			if (isExpanded) {
				arrow.setImageResource(R.drawable.arrow_down_selector);
			} else {
				arrow.setImageResource(R.drawable.arrow_right_selector);
			}
			return linearLayout;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			LinearLayout view = null;
			switch (groupPosition) {
			case 0:
				view = (LinearLayout) setViewChildItem(convertView,
						groupPosition, childPosition);
			case 1:
				view = (LinearLayout) setViewChildItem(convertView,
						groupPosition, childPosition);
			case 2:
				view = (LinearLayout) setViewChildItem(convertView,
						groupPosition, childPosition);
				break;
			}
			return view;
		}

		/**
		 * Reuses convertView when one is given, taking the cached ChildItem from its tag;
		 * otherwise it inflates messagebox_level_two and caches its three text views. Title and
		 * reply show their rendered HTML, while the rendered content is turned into a string and
		 * passed through EmotionUtil.getExpressionString.
		 */
		private View setViewChildItem(View convertView,
				int groupPosition, int childPosition) {
			ChildItem childItemView;
			if (convertView == null) {
				childItemView = new ChildItem();
				convertView = getLayoutInflater().inflate(
						R.layout.messagebox_level_two, null);
				childItemView.tv_title = (TextView) convertView
						.findViewById(R.id.textView_level_two);
				childItemView.tv_content = (TextView) convertView
						.findViewById(R.id.textView_level_two_content);
				childItemView.tv_reply = (TextView) convertView
						.findViewById(R.id.textView_level_two_reply);
				convertView.setTag(childItemView);
				
			} else {
				childItemView = (ChildItem) convertView.getTag();
			}
			CharSequence charSequenceTitle = Html.fromHtml(mChildList.get(
					groupPosition).get(childPosition).get("title"));
			
			childItemView.tv_title.setText(charSequenceTitle);
			
			CharSequence charSequenceContent = Html.fromHtml(mChildList.get(
					groupPosition).get(childPosition).get("content"));
			SpannableString contents = EmotionUtil.getExpressionString(MessageBoxActivity.this, charSequenceContent + "");
			
			childItemView.tv_content.setText(contents);
			
			CharSequence charSequenceReply = Html.fromHtml(mChildList.get(
					groupPosition).get(childPosition).get("reply"));
			childItemView.tv_reply.setText(charSequenceReply);
			
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
}
