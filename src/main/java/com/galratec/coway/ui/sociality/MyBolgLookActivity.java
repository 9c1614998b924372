/*
 * Shows the comments on one blog post in a pull-to-refresh list and lets the user reply, view a
 * commenter's profile, or delete their own comment. Each server call goes through getAsyncTask
 * with a numeric flag, and setOnPostExecute switches on that flag to pass the JSON result to the
 * matching parser: full load, newer comments, older comments, or delete. All parsers write into
 * the single mlinkList the adapter reads, so each change must be followed by notifyDataSetChanged
 * or a new adapter. onResume starts a full load each time the screen appears, and a successful
 * delete starts another. The "more" footer is added or removed by comparing the list size with 10.
 */
package com.galratec.coway.ui.sociality;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galratec.coway.R;
import com.galratec.coway.comm.BaseAsyncActivity;
import com.galratec.coway.ui.common.EmotionUtil;
import com.galratec.coway.ui.common.PullToRefreshListView;
import com.galratec.coway.ui.detailInfo.DetailInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyBolgLookActivity extends BaseAsyncActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private PullToRefreshListView listView;

	private Button btn_left, btn_right;
	private TextView title;
	private String myEmail = "";
	RepalyItemAdapter repalyItemAdapter;
	/**
	 * Each row is a string map built by setToLinkList. Refresh prepends rows and pages from the
	 * publishTime of index 0; load-more appends rows and pages from the publishTime of the last
	 * index.
	 */
	private LinkedList<HashMap<String, String>> mlinkList = new LinkedList<HashMap<String, String>>();
	/**
	 * Labels for the row dialog. The dialog's switch on which depends on their order: reply, view
	 * info, then delete.
	 */
	private String[] items = null;

	/**
	 * Sent as the "kind" request value: 0 for a pull-down refresh and 1 for load-more.
	 */
	private static int KINDREFLASH = 0;
	private static int KINDMORE = 1;

	/**
	 * Public static, so these keep their values after the dialog closes and other classes can read
	 * them without the Intent. Only the reply branch of dialogItemShow sets them here.
	 */
	public static String RepalyEmail = "1";
	public static String FLAG = "1";

	private String id;

	/**
	 * Buttons are disabled when tapped and re-enabled after a full load, after any failed request,
	 * and after a delete result, so a second tap does nothing meanwhile.
	 */
	private void enableEvent() {
		btn_left.setClickable(true);
		btn_right.setClickable(true);
	}

	private void disableEvent() {
		btn_left.setClickable(false);
		btn_right.setClickable(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_blog_look_info);

		// myEmail is compared with each row's "email" to decide whether delete is offered, and id
		// names the post every request refers to.
		myEmail = getIntent().getStringExtra("email");
		id = getIntent().getStringExtra("id");

		title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.view_comment));
		btn_left = (Button) findViewById(R.id.btn_left);
		btn_right = (Button) findViewById(R.id.btn_right);

		btn_left.setText(getResources().getString(R.string.back));
		btn_right.setText(getResources().getString(R.string.comment));

		btn_left.setOnClickListener(this);
		btn_right.setOnClickListener(this);

		listView = (PullToRefreshListView) findViewById(R.id.my_user_blog_lookinfo);
		// The adapter keeps a reference to mlinkList rather than a copy, so later edits to the
		// list show up once notifyDataSetChanged is called.
		repalyItemAdapter = new RepalyItemAdapter(this, mlinkList);
		listView.setAdapter(repalyItemAdapter);
		listView.setOnItemClickListener(this);

		// Pulling down fetches newer comments, and tapping the footer fetches older ones.
		listView.setonRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				sendMoreUpReflshMyBolgLookFromAsync();
			}
		});

		listView.setOnMoreClickListener(new PullToRefreshListView.OnMoreClickListener() {
			public void onMoreClick() {
				sendMoreDownMyBolgLookFromAsync();
			}
		});

	}

	private void sendMoreDownMyBolgLookFromAsync() {
		String publishTime = "";
		// With no rows there is no anchor, so the current time in the same "yyyy-MM-dd
		// HH:mm:ss.SSS" format as stored rows is used instead.
		if (mlinkList.size() == 0) {
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss.SSS");
			publishTime = sdf.format(new Date());
		} else {
			publishTime = mlinkList.get(mlinkList.size()-1).get("publishTime").toString()
					.trim();
		}

		// The field names pair by position with the execute arguments, so "kind" receives
		// KINDMORE.
		AsyncHandle asyncHandle = getAsyncTask(new String[] { "id", "kind",
				"publishTime" }, 1311, "updateUserBlogComment");
		asyncHandle.execute(id, KINDMORE, publishTime);
	}

	public void getMoreDownMyBolgLookFromAsync(String result) {
		try {
			JSONArray jsonArray = new JSONArray(result);

			if (jsonArray.length() != 0) {
				// A page of fewer than 10 rows is treated as the last one and the footer is
				// removed. For example, 7 rows remove the footer and are appended. An empty page
				// keeps the footer and only shows a toast.
				if(jsonArray.length()<10 && listView.getFootState()){
					listView.removeFooterView();
					listView.setFootState(false);
				}
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					String everyId = jsonObject.getString("id");
					String email = jsonObject.getString("email");
					String repalyEmail = jsonObject.getString("replyid");
					String username = jsonObject.getString("username");
					String reusername = jsonObject.getString("reusername");
					String contents = jsonObject.getString("contents");
					String publishTime = jsonObject.getString("publishTime");

					mlinkList.addLast(setToLinkList(everyId, email,
							repalyEmail, username, reusername, contents,
							publishTime));
				}
				repalyItemAdapter.notifyDataSetChanged();
			} else {
				Toast.makeText(
						this,
						getResources().getString(R.string.all_blogs_ends),
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Before asking for newer rows, the footer is synced to the current size. With 0 to 9 rows it
	 * is removed, and with 10 or more it is added.
	 */
	private void sendMoreUpReflshMyBolgLookFromAsync() {
		String publishTime = "";
		if (mlinkList.size() == 0) {
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss.SSS");
			publishTime = sdf.format(new Date());
			if(listView.getFootState()){
				listView.removeFooterView();
				listView.setFootState(false);
			}
		} else {
			if(mlinkList.size()<10){
				if(listView.getFootState()){
					listView.removeFooterView();
					listView.setFootState(false);
				}
				publishTime = mlinkList.get(0).get("publishTime").toString().trim();
			}else{
				if(!listView.getFootState()){
					listView.addFootView();
					listView.setFootState(true);
				}
				publishTime = mlinkList.get(0).get("publishTime").toString().trim();
			}
		}

		AsyncHandle asyncHandle = getAsyncTask(new String[] { "id", "kind",
				"publishTime" }, 1310, "updateUserBlogComment");
		asyncHandle.execute(id, KINDREFLASH, publishTime);
	}

	public void getMoreUpReflshMyBolgLookFromAsync(String result) {
		try {
			JSONArray jsonArray = new JSONArray(result);

			if (jsonArray.length() != 0) {
				// addFirst inside a forward loop puts the server's array at the front in reverse.
				// For example, [a, b, c] becomes c, b, a, then the older rows.
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					String everyId = jsonObject.getString("id");
					String email = jsonObject.getString("email");
					String repalyEmail = jsonObject.getString("replyid");
					String username = jsonObject.getString("username");
					String reusername = jsonObject.getString("reusername");
					String contents = jsonObject.getString("contents");
					String publishTime = jsonObject.getString("publishTime");

					mlinkList.addFirst(setToLinkList(everyId, email,
							repalyEmail, username, reusername, contents,
							publishTime));
				}
				repalyItemAdapter.notifyDataSetChanged();
				// Called in both branches so the header leaves its refreshing state whether or not
				// anything arrived.
				listView.onRefreshComplete();
			} else {
				Toast.makeText(this,
						getResources().getString(R.string.all_blogs_news),
						Toast.LENGTH_SHORT).show();
				listView.onRefreshComplete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void sendMyBolgLookFromAsync() {
		// Shows the header as refreshing until getMyBolgLookFromAsync calls onRefreshComplete.
		// Only "id" is sent, so this load has no time anchor.
		listView.onRefreshStart();

		AsyncHandle asyncHandle = getAsyncTask(new String[] { "id" }, 1309,
				"getUserBlogComment");
		asyncHandle.execute(id);
	}

	public void getMyBolgLookFromAsync(String result) {
		// A full reload replaces the list. The adapter is rebuilt over the same mlinkList, and the
		// footer is kept only when at least 10 rows arrive.
		mlinkList.clear();

		try {
			JSONArray jsonArray = new JSONArray(result);

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String everyId = jsonObject.getString("id");
				String email = jsonObject.getString("email");
				String replayEmail = jsonObject.getString("replyid");
				String username = jsonObject.getString("username");
				String reusername = jsonObject.getString("reusername");
				String contents = jsonObject.getString("contents");
				String publishTime = jsonObject.getString("publishTime");
				mlinkList.add(setToLinkList(everyId, email, replayEmail,
						username, reusername, contents, publishTime));
			}
			
			if(mlinkList.size()>=10){
				if(!listView.getFootState()){
					listView.addFootView();
					listView.setFootState(true);
				}
			}else if(listView.getFootState()){
				listView.removeFooterView();
				listView.setFootState(false);
			}
			
			repalyItemAdapter = new RepalyItemAdapter(this, mlinkList);
			listView.setAdapter(repalyItemAdapter);
			listView.onRefreshComplete();
			enableEvent();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The server's "replyid" is stored under the key "replayEmail", and getView reads that key,
	 * treating "0" as "no reply target".
	 */
	private HashMap<String, String> setToLinkList(String everyId,
			String email, String replayEmail, String username,
			String reusername, String contents, String publishTime) {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("id", everyId);
		hashMap.put("replayEmail", replayEmail);
		hashMap.put("email", email);
		hashMap.put("username", username);
		hashMap.put("reusername", reusername);
		hashMap.put("contents", contents);
		hashMap.put("publishTime", publishTime);
		return hashMap;
	}

	@Override
	protected void setOnPreExecute(int flag) {
		super.setOnPreExecute(flag);
		// A progress dialog appears only for load-more (1311) and delete (1316). The full load and
		// refresh use the list header as their indicator.
		switch (flag) {
		case 1311:
		case 1316:
			showProgressDialog(getString(R.string.read_data));
			break;
		}
	}

	@Override
	protected void setOnPostExecute(String result, int flag)
			throws JSONException {
		super.setOnPostExecute(result, flag);
		switch (flag) {
		case 1309:
			getMyBolgLookFromAsync(result);
			break;
		case 1310:
			getMoreUpReflshMyBolgLookFromAsync(result);
			break;
		case 1311:
			getMoreDownMyBolgLookFromAsync(result);
			break;
		case 1316:
			getDeleteCommentFromAsyc(result);
			break;
		}
	}

	@Override
	protected void dealAllFailed(int flag) {
		super.dealAllFailed(flag);
		enableEvent();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			disableEvent();
			this.finish();
			break;
		case R.id.btn_right:
			disableEvent();
			// Opens the comment screen for the post itself and passes FLAG "iteminfo" as an extra.
			// The reply path in dialogItemShow uses the static FLAG instead.
			Intent intent = new Intent(this, MyBlogUserCommentActivity.class);
			intent.putExtra("email", myEmail);
			intent.putExtra("id", id);
			intent.putExtra("FLAG", "iteminfo");
			startActivity(intent);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Reloads on every resume, including returning from the comment or profile screens, so new
		// comments show up.
		sendMyBolgLookFromAsync();

		// This check runs right after the request starts, so it sees the list as it was before the
		// reload, and only an exact count of 10 adds the footer.
		if (!listView.getFootState()) {
			if (mlinkList.size() == 10) {
				listView.addFootView();
				listView.setFootState(true);
			}

		} 

	}

	/**
	 * A new Holder is made on every getView call and only set as the view's tag, so it is never
	 * read back.
	 */
	class Holder {
		TextView textViewEmail;
		TextView textViewReplayEmail;
		TextView textViewContent;
		TextView textViewTime;
	}

	class RepalyItemAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private LinkedList<HashMap<String, String>> linkList;

		public RepalyItemAdapter(Context context,
				LinkedList<HashMap<String, String>> linkedList) {
			this.linkList = linkedList;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return linkList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Parses the stored time and passes the current time and the parsed time to
		 * BlogUtil.getDate for display. If parsing fails it returns "".
		 */
		private String changeDateFormat(String publishTime) {
			String result = "";
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss.SSS");
			try {
				Date time = sdf.parse(publishTime);
				Date date = new Date();
				result = BlogUtil.getDate(MyBolgLookActivity.this, date, time);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		public View getView(int position, View convertview, ViewGroup arg2) {
			Holder holder = new Holder();
			convertview = inflater.inflate(R.layout.user_blog_look_item_info,
					null);
			holder.textViewEmail = (TextView) convertview
					.findViewById(R.id.tv_user_blog_look_item_name_info);
			holder.textViewReplayEmail = (TextView) convertview
					.findViewById(R.id.tv_user_blog_look_item_name_info1);
			holder.textViewContent = (TextView) convertview
					.findViewById(R.id.tv_user_blog_look_item_content_info);
			holder.textViewTime = (TextView) convertview
					.findViewById(R.id.tv_user_blog_look_item_time_info);

			convertview.setTag(holder);
			holder.textViewEmail.setText(linkList.get(position).get("username"));
			// "0" means the comment answers nobody, so the "reply to" line is hidden. Otherwise it
			// shows the reply_to text, the replied-to username and a colon.
			if (linkList.get(position).get("replayEmail").equals("0")) {
				holder.textViewReplayEmail.setVisibility(View.GONE);
			} else {
				holder.textViewReplayEmail.setText(getResources().getString(R.string.reply_to) + linkList
						.get(position).get("reusername").toString() + ":");
			}
			// Backgrounds alternate by position: rows 0, 2, 4 use selector1 and rows 1, 3, 5 use
			// selector2.
			if (position % 2 == 0) {
				convertview.setBackgroundResource(R.drawable.blog_item_selector1);
			} else {
				convertview.setBackgroundResource(R.drawable.blog_item_selector2);
			}

			// EmotionUtil turns the raw text into a SpannableString before it is set on the view.
			SpannableString spannableString = EmotionUtil
					.getExpressionString(MyBolgLookActivity.this, linkList.get(
							position).get("contents").toString());
			holder.textViewContent.setText(spannableString);
			holder.textViewTime.setText(changeDateFormat(linkList.get(position)
					.get("publishTime")));
			return convertview;
		}
	}

	/**
	 * List positions count the header, so a row's data is at position - 1. For example, tapping
	 * position 3 opens mlinkList index 2.
	 */
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			// Position 0 is the pull-to-refresh header
			if (position != 0) {
				dialogItemShow(position);
			}
	}

	private void dialogItemShow(final int position) {
		// Delete is offered only when the row's author email equals myEmail, so case 2 is
		// reachable only in the three-item list.
		if (myEmail.equals(mlinkList.get(position - 1).get("email"))) {
			items = new String[] { getResources().getString(R.string.reply), getResources().getString(R.string.view_info), getResources().getString(R.string.delete_commet) };
		} else
			items = new String[] { getResources().getString(R.string.reply), getResources().getString(R.string.view_info) };

		new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.comment))
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						switch (which) {
						case 0:
							Intent intent = new Intent(MyBolgLookActivity.this,
									MyBlogUserCommentActivity.class);
							intent.putExtra("email", myEmail);
							intent.putExtra("id", id);
							// The reply target goes through the static fields, not the Intent.
							// RepalyEmail takes the commenter's email and FLAG becomes "3" before
							// the screen starts.
							RepalyEmail = mlinkList.get(position - 1)
									.get("email").toString();
							FLAG = "3";
							startActivity(intent);
							break;
						case 1:
							Intent intent2 = new Intent(
									MyBolgLookActivity.this, DetailInfo.class);
							intent2.putExtra("email", mlinkList
									.get(position - 1).get("email"));
							if (!myEmail.equals(mlinkList.get(position - 1).get(
									"email"))) {
								// The extra flag 202 is added only for someone else's profile;
								// one's own profile opens without it.
								intent2.putExtra("flag", 202);
							}
							startActivity(intent2);
							break;
						case 2:
							sendDeleteCommentFromAsyc(mlinkList
									.get(position - 1).get("id"));
							break;
						}
					}
				}).show();
	}

	private void sendDeleteCommentFromAsyc(String everyId) {
		// The comment's own id is sent, not the post id; its result comes back through flag 1316
		// to getDeleteCommentFromAsyc.
		AsyncHandle asyncHandle = getAsyncTask(new String[] { "id" }, 1316,
				"deleteUserBlogCommentServlet");
		asyncHandle.execute(everyId);
	}

	public void getDeleteCommentFromAsyc(String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			// A result of "success" shows a toast and reloads the whole list. Any other value
			// shows the failure toast and leaves the list as it is.
			if (jsonObject.getString("result").equals("success")) {
				Toast.makeText(this, getResources().getString(R.string.delete_successed),
						Toast.LENGTH_LONG).show();
				enableEvent();
				sendMyBolgLookFromAsync();
			} else {
				enableEvent();
				Toast.makeText(this, getResources().getString(R.string.delete_failed), Toast.LENGTH_LONG)
						.show();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(getResources().getString(R.string.comment));
		// Adds reply, delete and view-profile entries with item ids 1 to 3.
		menu.add(0, 1, 1, getResources().getString(R.string.reply));
		menu.add(0, 2, 2, getResources().getString(R.string.delete_commet));
		menu.add(0, 3, 3, getResources().getString(R.string.view_person_info));

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}
}
