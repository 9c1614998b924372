/*
 * Shows the user's own blog posts of one type as a list, with pull-down refresh for newer posts, a
 * footer that loads older ones, and a local title search. onResume sends request 1302, and the
 * request code comes back through setOnPreExecute and setOnPostExecute. setOnPostExecute
 * dispatches the reply to a parser that fills mlist and notifies listAdapter. Paging sends the
 * publish time of the first or last row as a cursor. Search copies matching rows into tempList,
 * which a second ListView shows. have_search decides which list is visible and which list a click
 * indexes into.
 */
package com.galratec.coway.ui.sociality;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galratec.coway.R;
import com.galratec.coway.comm.BaseAsyncActivity;
import com.galratec.coway.ui.common.PullToRefreshListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyBolgItemInfoActivity extends BaseAsyncActivity implements AdapterView.OnItemClickListener, TextWatcher,View.OnClickListener{
	/**
	 * Sent as the "kind" parameter of "updateUserBlogTitle": 0 with the refresh request 1305, 1
	 * with the load-older request 1306.
	 */
	private  static int KINDREFLASH = 0 ;
    private static int KINDMORE = 1 ;
	private PullToRefreshListView listView;
	private TextView textViewTitle;
	private EditText searchEditText;
	private ImageView clearImageView;
	private Button btnLeft;
	private Button btnRight;
	private String myEmail = "";
	private ListView tempView;
	private String type;
	private int roleFlag = 0;
	/**
	 * Search results, rebuilt on every text change; it holds the same map objects as mlist.
	 */
	private LinkedList<HashMap<String, String>> tempList = new LinkedList<HashMap<String,String>>();
	/**
	 * Rows in display order, each a map with keys "title", "publishtime" (lowercase t) and "id".
	 * The first and last rows' publishtime values are the paging cursors.
	 */
	private LinkedList<HashMap<String, String>> mlist = new LinkedList<HashMap<String,String>>();
	ListAdapter listAdapter;
    ListAdapter  tempAdapter;
    
	/**
	 * True while the search box holds non-blank text; it selects the visible list and the list
	 * onItemClick reads.
	 */
	private boolean have_search = false;
	/**
	 * Re-arms the two title buttons after disableEvent. It is called from onResume, after the
	 * initial load, on request failure and when publishing is refused with a toast.
	 */
	private void enableEvent() {
		btnLeft.setClickable(true);
		btnRight.setClickable(true);
	}
	private void disableEvent() {
		btnLeft.setClickable(false);
		btnRight.setClickable(false);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mybolg_iteminfo_mydo);
		// type must be a numeric string, because setTextToTitle and jumpToReleseBlog parse it; a
		// null type fails at the equals check below.
		roleFlag = getIntent().getIntExtra("roleFlag", 0);
		myEmail = getIntent().getStringExtra("email");
		type = getIntent().getStringExtra("type");
		btnLeft = (Button) findViewById(R.id.btn_left);
		btnLeft.setText(getResources().getString(R.string.back));
		btnLeft.setOnClickListener(this);
		btnRight = (Button) findViewById(R.id.btn_right);
		btnRight.setText(getResources().getString(R.string.send_this_bolg));
		btnRight.setOnClickListener(this);
		// Type "4" hides the publish button.
		if (type.equals("4")) {
			btnRight.setVisibility(View.GONE);
		}
		textViewTitle = (TextView) findViewById(R.id.title);
		setTextToTitle(type);
		
		listView = (PullToRefreshListView) findViewById(R.id.mybolg);
		tempView = (ListView) findViewById(R.id.search_list);
		
		// Each adapter wraps its own list, and both views use this activity as click listener, so
		// onItemClick relies on have_search to tell them apart.
		listAdapter=new ListAdapter(this, mlist);
	    listView.setAdapter(listAdapter);
	    
	    tempAdapter = new ListAdapter(this, tempList);
	    tempView.setAdapter(tempAdapter);
	    searchEditText = (EditText) findViewById(R.id.search_edit);
	    searchEditText.addTextChangedListener(this);
		clearImageView = (ImageView) findViewById(R.id.search_clear);
		clearImageView.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		tempView.setOnItemClickListener(this);
		// Pulling down asks for posts newer than the first row; the footer click asks for posts
		// older than the last row.
		listView.setonRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				sendMoreUpReflshItemInfoDateFromAsync(type);
			}
		});
		
		listView.setOnMoreClickListener(new PullToRefreshListView.OnMoreClickListener() {
			
			@Override
			public void onMoreClick() {
				sendMoreDownItemInfoDateFromAsync(type);
			}
		});
	}
	private void setTextToTitle(String type) {
		// Types 1 to 6 select a title; other numbers leave the title unchanged, and non-numeric
		// text throws NumberFormatException.
		switch (Integer.parseInt(type)) {
		case 1:
			textViewTitle.setText(R.string.supply);
			break;
		case 2:
			textViewTitle.setText(R.string.request);
			break;
        case 3:
        	textViewTitle.setText(R.string.interaction);
			break;
        case 4:
        	textViewTitle.setText(R.string.community_manage);
			break;
        case 5:
        	textViewTitle.setText(R.string.technic);
			break;
        case 6:
        	textViewTitle.setText(R.string.activity);
			break;
		default:
			break;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the return from the detail or publish screens, so the
		// list is reloaded from scratch each time.
		sendItemInfoDateFromAsync(type);
		enableEvent();
	}
	private void sendItemInfoDateFromAsync(String type){
		// Field names pair by position with the execute arguments; 1302 is the request code routed
		// back through setOnPreExecute and setOnPostExecute.
		AsyncHandle asyncHandle = getAsyncTask(new String[]{
				"email", "type"
		}, 1302, "getUserProvideBlog");
		asyncHandle.execute( myEmail, type);
	}
	//getUserProvideBlog
	public void getItemInfoDateFromAsync(String result){
		// Replaces the whole list. Each object needs id, title and publishTime, or getString
		// throws; rows parsed before the failing object stay in the list.
		mlist.clear();
		try {
			
			JSONArray jsonArray = new JSONArray(result);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String id = jsonObject.getString("id");
				String title = jsonObject.getString("title");
				String publishTime = jsonObject.getString("publishTime");
			    mlist.add(getDateListView(title, publishTime, id));
			}
	       listAdapter.notifyDataSetChanged();
	       System.out.println(mlist.size());
	       // The "more" footer is added only when exactly 15 rows arrive. getFootState keeps
	       // repeated reloads from adding it twice.
	       if (mlist.size() == 15) {
			if (listView.getFootState() == false) {
				listView.addFootView();
				listView.setFootState(true);
					}
			 }
	       enableEvent();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void sendMoreDownItemInfoDateFromAsync(String type){
		String publishTime;
		// With no rows, the cursor is the current time in yyyy-MM-dd HH:mm:ss.SSS form; otherwise
		// it is the last, oldest shown row's publishtime.
		if (mlist.size() == 0) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		    publishTime = simpleDateFormat.format(new Date());
		}else {
			publishTime = mlist.get(mlist.size() - 1).get("publishtime");
		}
		AsyncHandle asyncHandle = getAsyncTask(new String[]{"email", "type", "kind", "publishTime"}, 1306, "updateUserBlogTitle");
        asyncHandle.execute(myEmail, type, KINDMORE, publishTime);
	}
	public void getMoreDownItemInfoDateFromAsync(String result){
		try {
			JSONArray jsonArray = new JSONArray(result);
			// An empty reply means no older posts. The footer is removed and its state reset, so a
			// later full reload with 15 rows can add it again.
			if (jsonArray.length() == 0) {
				listView.removeFooterView();
				listView.setFootState(false);
				Toast.makeText(this, getResources().getString(R.string.all_blogs_ends), Toast.LENGTH_SHORT).show();
			}else {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					String id = jsonObject.getString("id");
					String title = jsonObject.getString("title");
					String publishTime = jsonObject.getString("publishTime");
					mlist.addLast(getDateListView(title, publishTime, id));
				}
			}
			listAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	//刷新帖子
		private void sendMoreUpReflshItemInfoDateFromAsync(String type){
			String publishTime;
			// The cursor for newer posts is the first row's publishtime, or the current time when
			// the list is empty.
			if (mlist.size() == 0) {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			    publishTime = simpleDateFormat.format(new Date());
			}else {
				publishTime = mlist.get(0).get("publishtime");
			}
			AsyncHandle asyncHandle = getAsyncTask(new String[]{
				"email", "type", "kind", "publishTime"
		}, 1305, "updateUserBlogTitle");
		asyncHandle.execute(myEmail, type, KINDREFLASH, publishTime);
		}
		public void getMoreUpReflshItemInfoDateFromAsync(String result){
		try {
			JSONArray jsonArray = new JSONArray(result);
			// addFirst inside the loop reverses the reply: reply [A, B] on list [C] gives [B, A,
			// C]. onRefreshComplete runs in both branches to stop the header indicator.
			if (jsonArray.length() !=0) {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					String id = jsonObject.getString("id");
					String title = jsonObject.getString("title");
					String publishTime = jsonObject.getString("publishTime");
				    mlist.addFirst(getDateListView(title, publishTime, id));
				}
				listAdapter.notifyDataSetChanged();
				listView.onRefreshComplete();
			}else {
				Toast.makeText(MyBolgItemInfoActivity.this,getResources().getString(R.string.all_blogs_news),Toast.LENGTH_SHORT).show();
				listView.onRefreshComplete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Holds a reference to a live list rather than a copy; callers change that list and then call
	 * notifyDataSetChanged.
	 */
	class ListAdapter extends BaseAdapter {
		LayoutInflater inflater = null;
		List<HashMap<String, String>> list;
		public ListAdapter(Context context,List<HashMap<String, String>> list) {
			this.inflater = LayoutInflater.from(context);
			this.list = list;
		}
		@Override
		public int getCount() {
			return list.size();
		}
		@Override
		public Object getItem(int arg0) {
			return null;
		}
		@Override
		public long getItemId(int arg0) {
			return arg0;
		}
		
		/**
		 * Parses with a seconds-precision pattern. DateFormat.parse(String) reads from the start
		 * and ignores trailing text, so a ".SSS" suffix is tolerated. BlogUtil.getDate receives
		 * the current time and the post time. On ParseException the cell shows an empty string.
		 */
		private String changeDateFormat(String publishTime){
			String result = "";
			SimpleDateFormat oldDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				Date oldDate = oldDateFormat.parse(publishTime);
				Date toDate = new Date();
				result = BlogUtil.getDate(MyBolgItemInfoActivity.this, toDate, oldDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return result;
		}


		@Override
		public View getView(int position, View contentView, ViewGroup arg2) {
			Holder holder;
			// Recycled rows reuse the Holder stored in their tag, so findViewById runs once per
			// inflated row.
			if (contentView == null) {
				contentView = inflater.inflate(R.layout.myblog_item_mydo, null);
				holder = new Holder();
				holder.textViewId = (TextView) contentView.findViewById(R.id.textView_id);
				holder.textViewTitle = (TextView) contentView.findViewById(R.id.textView_title);
				holder.textViewData = (TextView) contentView.findViewById(R.id.textView_data);
				contentView.setTag(holder);
			}else {
				holder = (Holder) contentView.getTag();
			}
			
			// Backgrounds alternate by position parity. The shown number is position + 1, so in
			// the search list rows are numbered within the results.
			if(position % 2 == 0) {
				contentView.setBackgroundResource(R.drawable.blog_item_selector1);
			} else {
				contentView.setBackgroundResource(R.drawable.blog_item_selector2);
			}
			holder.textViewId.setText(String.valueOf(position + 1));
			holder.textViewTitle.setText(String.valueOf(list.get(position).get("title")));
			holder.textViewData.setText(changeDateFormat(String.valueOf(list.get(position).get("publishtime"))));
			return contentView;
		}
	}



	class Holder {
		TextView textViewId;
		TextView textViewTitle;
		TextView textViewData;
	}


	
	/**
	 * Renames the JSON key publishTime to "publishtime"; the paging and getView lookups depend on
	 * that lowercase key.
	 */
	public HashMap<String, String> getDateListView(String title,String publishtime,String id){
		HashMap<String, String> hashMap=new HashMap<String,String>();
		hashMap.put("title",title);
		hashMap.put("publishtime", publishtime);
		hashMap.put("id", id);
		return hashMap;
	}
	
	
	
	
	
	
	@Override
	protected void setOnPreExecute(int reqInt) {
		super.setOnPreExecute(reqInt);
		// 1302 starts the pull header's refresh animation and 1306 shows a progress dialog. 1305
		// has no case because the pull gesture already shows the header indicator.
		switch (reqInt) {
		case 1302:
			listView.onRefreshStart();
			break;
		case 1306:
			showProgressDialog(getString(R.string.read_data));
		    break; 
		}
	}
	@Override
	protected void setOnPostExecute(String result, int reqInt)
			throws JSONException {
		super.setOnPostExecute(result, reqInt);
		// Routes each reply by request code: 1302 full reload, 1305 newer posts, 1306 older posts.
		switch(reqInt) {
        case 1302:
			listView.onRefreshComplete();
        	getItemInfoDateFromAsync(result);
            break; 
        case 1305:
        	getMoreUpReflshItemInfoDateFromAsync(result);
            break; 
        case 1306:
			getMoreDownItemInfoDateFromAsync(result);
		    break;
    } 
	}
	@Override
	protected void dealAllFailed(int reqId) {
		// Without this, a failed request would leave the title buttons unclickable.
		super.dealAllFailed(reqId);
		enableEvent();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
		// The search list has no header row, so position indexes tempList directly.
		if (have_search) {
			String id = tempList.get(position).get("id");

			Intent intent=new Intent(this,BlogContentInfoActivity.class);
			intent.putExtra("email", myEmail);
			intent.putExtra("id" , id);
			intent.putExtra("flag" , 1);
			startActivity(intent);
		}else {
			// the pull-to-refresh list has a header row at position 0
			String id = mlist.get(position - 1).get("id");
			Intent intent=new Intent(this,BlogContentInfoActivity.class);
			intent.putExtra("email", myEmail);
			intent.putExtra("id" , id);
			intent.putExtra("flag" , 1);
			startActivity(intent);
		}
	}
	@Override
	public void afterTextChanged(Editable arg0) {
		
	}
	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {
		
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Each keystroke rebuilds tempList from mlist. The match is a case-sensitive substring
		// test of the trimmed title against the raw query, so "Car" does not match "my car".
		tempList.clear();
		if (s.toString().trim().length() !=0) {
			have_search  = true;
			tempView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			clearImageView.setVisibility(View.VISIBLE);
			for (int i = 0; i < mlist.size(); i++) {
				if (mlist.get(i).get("title").toString().trim().contains(s)) {
					tempList.add(mlist.get(i));
				}
			}
			tempAdapter.notifyDataSetChanged();
		}else {
			clearImageView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			tempView.setVisibility(View.GONE);
			have_search = false;
		}
		
	}
	@Override
	public void onBackPressed() {
		// Back while searching clears the text, and through onTextChanged this restores the main
		// list; a second back finishes the activity.
		if (have_search) {
			searchEditText.setText("");
			tempList.clear();
			tempAdapter.notifyDataSetChanged();
		}else {
			finish();
		}
	}
	@Override
	public void onClick(View v) {
		// Buttons are disabled before leaving, so repeated taps do not start the next screen
		// twice.
		switch (v.getId()) {
		case R.id.btn_left:
			disableEvent();
			finish();
			break;
        case R.id.btn_right:
        	disableEvent();
        	jumpToReleseBlog(type);
        	break;
        case R.id.search_clear:
        	have_search = false;
        	searchEditText.setText("");
        	listView.setVisibility(View.VISIBLE);
        	tempView.setVisibility(View.GONE);
        	clearImageView.setVisibility(View.GONE);
            break;
		}
	}
	public void jumpToReleseBlog(String type){
		// Type 1 opens the carpool screen only when roleFlag is 1; roleFlag 0 and other values
		// each show their own toast. Type 2 opens it with flag 0, types 3 to 6 open
		// MyBlogFourModleActivity, and other values start nothing.
		switch (Integer.valueOf(type)) {
        case 1:
        	if (roleFlag == 0) {
        		 Toast.makeText(this, this.getString(R.string.you_have_no_car), Toast.LENGTH_LONG).show();
	                enableEvent();
			}else if(roleFlag == 1){
	        	Intent intent = new Intent(this, CommonCarpoolActivity.class);
	        	intent.putExtra("flag", 1);
	        	intent.putExtra("email", myEmail);
	        	intent.putExtra("type", type);
	        	intent.putExtra("FLAG", "iteminforother");
	    		startActivity(intent);
			}else {
				 Toast.makeText(this, getResources().getString(R.string.you_are_the_passager), Toast.LENGTH_LONG).show();
               enableEvent();
			}
			
			break;
        case 2:
        	Intent intent2 = new Intent(this, CommonCarpoolActivity.class);
        	intent2.putExtra("flag", 0);
        	intent2.putExtra("email", myEmail);
        	intent2.putExtra("type", type);
        	intent2.putExtra("FLAG", "iteminforother");
    		startActivity(intent2);
			
			break;
        case 3:
        case 4:
        case 5:
        case 6:
        	Intent intent3 = new Intent(this, MyBlogFourModleActivity.class);
        	intent3.putExtra("type", type);
        	intent3.putExtra("FLAG", "iteminforother");
        	intent3.putExtra("email", myEmail);
    		startActivity(intent3);
			break;
		}
	}
}
