/*
 * Shows one posted blog entry and its comment list, fetching both through request tasks from the
 * base async activity. Each reply arrives in setOnPostExecute, which routes it by the numeric
 * request code given to getAsyncTask. onResume loads the post and the first comment page, and in
 * message-box mode also the reply summary; reload and delete repeat the post and comment requests.
 * Comments live in mlinkList, which the inner adapter reads directly, so the comment handlers call
 * notifyDataSetChanged once parsing succeeds. Buttons are made unclickable before an action and
 * clickable again in the result handlers' finally blocks or in dealAllFailed.
 */
package com.galratec.coway.ui.sociality;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galratec.coway.R;
import com.galratec.coway.comm.BaseAsyncActivity;
import com.galratec.coway.ui.common.EmotionUtil;
import com.galratec.coway.ui.detailInfo.DetailInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlogContentInfoActivity extends BaseAsyncActivity implements View.OnClickListener, AdapterView.OnItemClickListener{

	/**
	 * Custom list view that holds the post fields set by getMyBolgContentFromAsync, the comment
	 * rows from repalyItemAdapter, and a footer button for loading more comments.
	 */
	private ItemInfoListView itemInfoListView;
	private Button btn_left;

	private RelativeLayout tweet_profile;
	private TextView title;
	private TextView tvReload;
	private TextView tvComment;
	private TextView tvForward;
	private TextView tweet_updated;
	private TextView tweet_via;
	/**
	 * The viewer's own account. It is compared with comment and publisher emails to decide whether
	 * the delete option and the 202 flag apply.
	 */
	private String myEmail = "";
	private Button btn_right;
    private String id;
    private ImageView flagimage;
    /**
     * Screen mode from the intent, MESSAGEBOXINFO or OTHERBLOGIBFO. It decides whether the reply
     * summary is loaded and where the scan counts come from.
     */
    private int flag;

	/**
	 * The same list object is handed to repalyItemAdapter, so edits here show up after
	 * notifyDataSetChanged. Each entry is a map built by setToLinkList.
	 */
	private LinkedList<HashMap<String, String>> mlinkList = new LinkedList<HashMap<String,String>>();//评论
	private RepalyItemAdapter repalyItemAdapter;
	
	/**
	 * Sent as the "kind" value of every paging request.
	 */
	private static int KINDMORE = 1;
	/**
	 * Set by the dialog's reply option before MyBlogUserCommentActivity starts. Being static, it
	 * keeps the last value across instances of this activity.
	 */
	public static String RepalyEmail = "1";
	/**
	 * Set to "5" in message-box mode and "4" otherwise when replying to a comment. Like
	 * RepalyEmail, it is static.
	 */
	public static String FLAG = "1";
	public static final int MESSAGEBOXINFO = 0;
	public static final int OTHERBLOGIBFO = 1;
    /**
     * Publisher email, overwritten by every content load and null until the first one completes.
     * The profile click sends it to DetailInfo.
     */
    private String email;//写当前这个的消息对方的邮箱
	/**
	 * Parses publishTime and beginTimeEnd from the server and formats the paging cursor. A string
	 * in any other pattern makes changeDateFormat return an empty string.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");//统一用yyyy-MM-dd HH:mm:ss.SSS格式
	Calendar  mCalendar = Calendar.getInstance(); 
	
	/**
	 * Sent with the content request. It is true only for the first onResume, because onResume
	 * clears it after queuing the requests.
	 */
	private boolean isScanTime = true;//首次加载后置为false
	/**
	 * Dialog options, rebuilt on each tap.
	 */
	private String[] items = null;
	/**
	 * Replies loaded in message-box mode. Here they are only counted for the scan labels.
	 */
	private LinkedList<HashMap<String, String>>  minlinkList = new LinkedList<HashMap<String,String>>();//信息
	/**
	 * Re-enables only the back, comment and view buttons. tvReload and tvComment are never
	 * toggled.
	 */
	private void enableEvent()
	{
		btn_left.setClickable(true);
		btn_right.setClickable(true);
		tvForward.setClickable(true);
	}
	/**
	 * Called at the start of each click action, so repeated taps cannot start duplicate requests
	 * or activities until a result handler re-enables the buttons.
	 */
	private void disableEvent()
	{
		btn_left.setClickable(false);
		btn_right.setClickable(false);
		tvForward.setClickable(false);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_blog_content);
		myEmail = getIntent().getStringExtra("email");//我自己的账号
		id = getIntent().getStringExtra("id");//含有id
		// The default 0 equals MESSAGEBOXINFO, so a missing extra behaves as message-box mode.
		flag = getIntent().getIntExtra("flag",0);  //MESSAGEBOXINFO或OTHERBLOGIBFO
		// Only wires up views here. Data is loaded in onResume, which runs after onCreate.
		initView();	
	}

	private void initView() 
	{
		flagimage = (ImageView) findViewById(R.id.flagimage);
		itemInfoListView = (ItemInfoListView) findViewById(R.id.lv_inforlist);
		repalyItemAdapter = new RepalyItemAdapter(this,mlinkList);
		itemInfoListView.setAdapter(repalyItemAdapter);
		tvReload = (TextView)findViewById(R.id.tvReload);
		tvComment = (TextView) findViewById(R.id.tvComment);
		tvForward = (TextView) findViewById(R.id.tvForward);
		tweet_updated = (TextView)findViewById(R.id.tweet_updated);
		tweet_via = (TextView)findViewById(R.id.tweet_via);
		tweet_profile = (RelativeLayout)findViewById(R.id.tweet_profile);
	
		tvReload.setText(R.string.main_reload);
		tvComment.setText(R.string.comment);
		tvForward.setText(R.string.scan);
		tweet_updated.setText(R.string.no_scan);
		// The tweet_via label is replaced only in message-box mode.
		if(flag==MESSAGEBOXINFO)
		{
			tweet_via.setText(R.string.repaly_time);
		}
		
		tvReload.setOnClickListener(this);
		tvComment.setOnClickListener(this);
		tvForward.setOnClickListener(this);
		
		title = (TextView)findViewById(R.id.title);
		title.setText(R.string.blog_info);
		
		btn_left = (Button)findViewById(R.id.btn_left);
		btn_right = (Button)findViewById(R.id.btn_right);
		
		btn_left.setText(getResources().getString(R.string.back));
		btn_right.setText(getResources().getString(R.string.comment));
		
		btn_left.setOnClickListener(this);
		btn_right.setOnClickListener(this);
		itemInfoListView.setOnItemClickListener(this);
		// The footer button asks for the next page, using the last comment's time as the cursor.
		itemInfoListView.setOnMoreItemClickListener(new ItemInfoListView.OnMoreItemClickListener() 
		{
			@Override
			public void onMoreItemClick() //点添加
			{
				sendMoreDownMyBolgLookFromAsync();
			}
		});
        //检察详细信息
		tweet_profile.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BlogContentInfoActivity.this,DetailInfo.class);
				intent.putExtra("email", email);
				// email stays null until the first content load, so a tap before then also adds
				// flag 202.
				if(!myEmail.equals(email))
				{
					intent.putExtra("flag", 202);
				}
				startActivity(intent);
				
			}
		});
		
	}
	//发送异步任务去得到信息的具体内容
	private void sendMyBlogContentFromAsync() 
	{
		// Key names are listed in the same order as the values given to execute. Code 1327 is
		// routed to getMyBolgContentFromAsync.
		String[] key = new String[] {"id","flag"};
		AsyncHandle asyncHandle = getAsyncTask(key, 1327, "getUserBlogContent");
		// isScanTime is true only on the first onResume. Reloads and post-delete refreshes send
		// false.
		asyncHandle.execute(id,isScanTime);
	}
	
	/**
	 * Parses the time with sdf, then lets BlogUtil.getDate render it relative to the current time.
	 * A ParseException yields an empty string.
	 */
	private String changeDateFormat(String publishTime)
	{
		String result= "";
		try {
			Date date = sdf.parse(publishTime);
			Date myDate = new Date();
			result = BlogUtil.getDate(BlogContentInfoActivity.this, myDate, date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
		
	}
	//返回具体内容
	public void getMyBolgContentFromAsync(String result)
	{	
		try {
			JSONArray jsonArray = new JSONArray(result);
			for (int i = 0; i < jsonArray.length(); i++) 
			{
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String title = jsonObject.getString("title");
				String publishTime = jsonObject.getString("publishTime");
				String origin = jsonObject.getString("origin");
				String destination = jsonObject.getString("destination");
				String beginTimeEnd = jsonObject.getString("beginTimeEnd");
				String plateNumber = jsonObject.getString("plateNumber");
				String contents = jsonObject.getString("contents");
				email = jsonObject.getString("email");//获取到底是谁点了发布
				String username = jsonObject.getString("username");
				String photo = jsonObject.getString("photo");
				String scanTimes = "";
				String times = "";
				// These counts are read only in OTHERBLOGIBFO mode. In message-box mode
				// getMessageFromAsync fills the same labels instead.
				if(flag == OTHERBLOGIBFO)
				{
					scanTimes = jsonObject.getString("scanTimes");
					times = jsonObject.getString("times");
				}
				itemInfoListView.setUsername(username);
				itemInfoListView.setTitle(title);
				itemInfoListView.setPublishTime(changeDateFormat(publishTime));
				// The server sends the literal text "null" for absent values. If either end is
				// absent, both are cleared. flagimage is shown only when both are present and is
				// never hidden again here.
				if(origin.trim().equals("null") || destination.trim().equals("null"))
				{
					itemInfoListView.setPlaceFromTo("null");
					itemInfoListView.setPlaceFromToEnd("null");
				}
				else
				{
					flagimage.setVisibility(View.VISIBLE);
					itemInfoListView.setPlaceFromTo(origin);
					itemInfoListView.setPlaceFromToEnd(destination);
				}
				
				if(beginTimeEnd.trim().equals("null"))
				{
					itemInfoListView.setTimeFromTo("null");
				}
				else
				{
					try {
						// Reformats with kk, the 1–24 hour field. If parsing fails, the raw string
						// is shown after the same label.
						mCalendar.setTime(sdf.parse(beginTimeEnd));  
						String dateData = DateFormat.format("yyyy-MM-dd kk:mm", mCalendar).toString();	
						itemInfoListView.setTimeFromTo(getString(R.string.starts_time)+dateData);
					} catch (Exception e) {
						e.printStackTrace();
						itemInfoListView.setTimeFromTo(getString(R.string.starts_time)+beginTimeEnd);
					}
				}
				if(plateNumber.trim().equals("null"))
				{
					itemInfoListView.setPlateNumber("null");
				}
				else
				{
					itemInfoListView.setPlateNumber(plateNumber);
				}
				itemInfoListView.setContents(getString(R.string.details_info)+"\n"+contents);
				if(flag==OTHERBLOGIBFO)
				{
					itemInfoListView.setScanTimes(getString(R.string.scan_times)+scanTimes);
					itemInfoListView.setTimes(times);
				}
				itemInfoListView.setImageView(photo);
			}
			
		}catch (JSONException e) {
			e.printStackTrace();
		}
		finally
		{
			enableEvent();
		}
	}
	@Override
	public void onClick(View v) {
		// One intent serves every branch that starts an activity; each carries the viewer's email
		// and the post id.
		Intent intent = new Intent();//我自己
		intent.putExtra("email", myEmail);
		intent.putExtra("id", id);
		switch (v.getId()) {
		case R.id.btn_left://左边的按钮返回
			
			disableEvent();
			finish();
			break;
			
		case R.id.btn_right://右边的按钮可以评论别人
			disableEvent();
			intent.setClass(this, MyBlogUserCommentActivity.class);
			startActivity(intent);
			break;
		case R.id.tvReload://刷新数据
			disableEvent();
			// Reload requests the post again, plus a fresh first comment page that replaces
			// mlinkList.
			sendMyBlogContentFromAsync();
			sendMyBolgLookFromAsync();
			break;
		case R.id.tvComment://评论别人
			disableEvent();
			intent.setClass(this, MyBlogUserCommentActivity.class);
			startActivity(intent);
			break;
		case R.id.tvForward:
			disableEvent();
			intent.setClass(this, MyBolgLookActivity.class);
			startActivity(intent);
			break;

		}
	}

	@Override
	protected void onResume()
	{
		// Runs each time the activity returns to the front, for example after posting a comment in
		// MyBlogUserCommentActivity, so the comments are re-fetched then too.
		super.onResume();
		sendMyBlogContentFromAsync();
		if(flag==MESSAGEBOXINFO)
		{
			sendMessageFromAsync();
		}
		
		sendMyBolgLookFromAsync();
		// Cleared after the requests are queued; the true value has already been handed to
		// execute.
		isScanTime = false;
	}
	
    //看别人的回复信息列表
	private void sendMoreDownMyBolgLookFromAsync() 
	{
		// Cursor for the next page: the publishTime of the last loaded comment, or the current
		// time when no comments are loaded. The next page therefore continues from the last
		// comment already shown.
		String publishTime = "";
		if(mlinkList.size()==0)
		{
			publishTime = sdf.format(new Date());
		}
		else
		{
			publishTime = mlinkList.get(mlinkList.size()-1).get("publishTime").toString().trim();//返回给服务器的值
		}
		String[] key = new String[] {"id","kind","publishTime"};
		AsyncHandle asyncHandle = getAsyncTask(key, 1328, "updateUserBlogComment");
		asyncHandle.execute(id,KINDMORE,publishTime);
	}
	
	//返回看别人的回复信息列表
	public void getMoreDownMyBolgLookFromAsync(String result,int requestFlag)
	{
		try {
			JSONArray jsonArray = new JSONArray(result);
			if(jsonArray.length()!=0)
			{
				for (int i = 0; i < jsonArray.length(); i++) 
				{
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					String everyId = jsonObject.getString("id");
					String email = jsonObject.getString("email");
					String username = jsonObject.getString("username");
					String reusername = jsonObject.getString("reusername");
					String repalyEmail = jsonObject.getString("replyid");
					String contents = jsonObject.getString("contents");
					String publishTime = jsonObject.getString("publishTime");
					if(requestFlag == 1328)//追加到末尾
					{
						mlinkList.addLast(setToLinkList(everyId,email,repalyEmail,username,reusername,contents,publishTime));
					}
					else if(requestFlag == 1329)//插入到开头
					{
						mlinkList.addFirst(setToLinkList(everyId,email,repalyEmail,username,reusername,contents,publishTime));
					}
				}
				// The list can be empty here only if requestFlag matched neither code, because
				// otherwise at least one row was just added.
				if(mlinkList.size()==0)
				{
					itemInfoListView.setButtonText(getString(R.string.the_first));
					if(requestFlag == 1328)
					{
						itemInfoListView.setBackgroud();
					}
					itemInfoListView.setClick(false);
				}
				else
				{
					itemInfoListView.setButtonText(getString(R.string.click_see_more));
					itemInfoListView.setClick(true);
				}
				repalyItemAdapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, getString(R.string.all_blogs_ends),Toast.LENGTH_SHORT).show();//信息全部留言完毕
				//找不到的话，就直接从系统中删除掉这个布局
				if(requestFlag == 1328)
				{
					itemInfoListView.removeFooterView();
					itemInfoListView.setFootState(false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			enableEvent();
		}
	}
	public void sendMyBolgLookFromAsync()//用来在更新数据的时候用
	{
		String[] key = new String[] {"id"};
		AsyncHandle asyncHandle = getAsyncTask(key, 1330, "getUserBlogComment");
		asyncHandle.execute(id);
	}
	//getMyBolgLookFromAsync():返回看信息的返回值，看别人回复信息列表
	public void getMyBolgLookFromAsync(String result)
	{
		// Cleared before parsing, so each response replaces the list rather than extending it.
		mlinkList.clear();//新数据前，清除原先的数据
		try {
			JSONArray jsonArray = new JSONArray(result);
			for (int i = 0; i < jsonArray.length(); i++) 
			{
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String everyId = jsonObject.getString("id");
				String email = jsonObject.getString("email");
				String username = jsonObject.getString("username");
				String reusername = jsonObject.getString("reusername");
				String replayEmail = jsonObject.getString("replyid");
				String contents = jsonObject.getString("contents");
				String publishTime = jsonObject.getString("publishTime");
				mlinkList.add(setToLinkList(everyId,email,replayEmail,username,reusername,contents,publishTime));
			}
			// Footer rule: 0 comments keeps the footer but disables it with the_first text; 1 to 9
			// remove it; 10 or more keep it clickable with click_see_more. For example, 7 rows
			// remove the footer and 12 rows keep it. getFootState stops the footer from being
			// added twice.
			if(mlinkList.size()==0)//当集合为0，就显示footview
			{
				if(!itemInfoListView.getFootState())
				{
					itemInfoListView.addFootView();//添加到Footview
					itemInfoListView.setFootState(true);
				}
				itemInfoListView.setButtonText(getString(R.string.the_first));
				itemInfoListView.setClick(false);
			}
			else
			{
				//将两种情况分开处理
				if(mlinkList.size()<10)
				{
					if(itemInfoListView.getFootState())
					{
						itemInfoListView.removeFooterView();
						itemInfoListView.setFootState(false);
					}
				}
				else
				{
					if(!itemInfoListView.getFootState())
					{
						itemInfoListView.addFootView();//添加到Footview
						itemInfoListView.setFootState(true);
					}	
					itemInfoListView.setButtonText(getString(R.string.click_see_more));
					itemInfoListView.setClick(true);
				}
				
			}
			repalyItemAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		finally
		{
			enableEvent();
		}
		
	}
	

	/**
	 * The JSON field "replyid" is stored under the key "replayEmail". The adapter checks that key
	 * for "0".
	 */
	private HashMap<String, String> setToLinkList(String everyId,String email,String replayEmail,
			String username,String reusername,String contents,String publishTime)
	{
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("id", everyId);
		hashMap.put("replayEmail", replayEmail);
		hashMap.put("username", username);
		hashMap.put("reusername", reusername);
		hashMap.put("email", email);
		hashMap.put("contents", contents);
		hashMap.put("publishTime", publishTime);
		return hashMap;
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		if(position != 0)
		{
			dialogItemShow(position);
		}
	}
	
	private void dialogItemShow(final int position)//listview的位置
	{
		// Only the viewer's own comments get the third option, so which == 2 can only occur for
		// them.
		if(myEmail.equals(mlinkList.get(position-1).get("email")))//找到自己
		{
			items = new String[] {getString(R.string.reply),getString(R.string.view_info),getString(R.string.delete_commet)};	
		}
		else
		{
			items = new String[] {getString(R.string.reply),getString(R.string.view_info)};	
		}
		new AlertDialog.Builder(this).setTitle(getString(R.string.comment)).setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(final DialogInterface dialog, final int which) 
			{
				// The dialog is closed before the chosen action runs.
				dialog.cancel();
						switch (which) 
						{
						case 0://回复
							Intent intent = new Intent(BlogContentInfoActivity.this, MyBlogUserCommentActivity.class);
							intent.putExtra("email", myEmail);
							intent.putExtra("id", id);
							// The reply target is passed through the static fields, not as intent
							// extras.
							RepalyEmail = mlinkList.get(position-1).get("email").toString();
							if(flag==MESSAGEBOXINFO)
							{
								FLAG = "5";
							}
							else
							{
								FLAG = "4";
							}
							startActivity(intent);
							break;

						case 1://用户资料
							Intent intent1 = new Intent(BlogContentInfoActivity.this,DetailInfo.class);
							intent1.putExtra("email", mlinkList.get(position-1).get("email"));
							if(!myEmail.equals(mlinkList.get(position-1).get("email")))
							{
								intent1.putExtra("flag", 202);
							}
							startActivity(intent1);
							break;
						
						case 2://删除评论
							// Sends the comment's own id, not the post id. The reply is handled by
							// getDeleteCommentFromAsyc under code 1323.
							sendDeleteCommentFromAsyc(mlinkList.get(position-1).get("id"));
							break;
						}
			}
		}).show();
		
	}

	private void sendDeleteCommentFromAsyc(String everyId) //根据id删除内容
	{
		String[] key = new String[] {"id"};
		AsyncHandle asyncHandle = getAsyncTask(key, 1323, "deleteUserBlogCommentServlet");
		asyncHandle.execute(everyId);
	}
	//删除数据库成功后的返回信息
	public void getDeleteCommentFromAsyc(String result)
	{
		try {
			JSONObject jsonObject = new JSONObject(result);
			if(jsonObject.getString("result").equals("success"))
			{
				Toast.makeText(this, getString(R.string.delete_successed), Toast.LENGTH_LONG).show();
				sendMyBlogContentFromAsync();
				sendMyBolgLookFromAsync();
			}
			else
			{
				Toast.makeText(this, getString(R.string.delete_failed), Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		finally
		{
			enableEvent();
		}
	}
	
	/**
	 * Sends the post id and the viewer's email under code 1318. onResume calls it only in
	 * message-box mode.
	 */
	public void sendMessageFromAsync()
	{
		String[] key = new String[] {"id","email"};
		AsyncHandle asyncHandle = getAsyncTask(key, 1318, "viewUserReplyServlet");
		asyncHandle.execute(id,myEmail);
	}

	/**
	 * Counts replies whose isViewed is "0" as unviewed. The scan label is the tweet_updated text
	 * followed by the viewed count, and times is the total. For example, 5 replies with 2 unviewed
	 * give the label plus "3" and times "5".
	 */
	public void getMessageFromAsync(String result)
	{
		minlinkList.clear();
		try {
			int isCheck =0;
			JSONArray jsonArray = new JSONArray(result);
			for (int i = 0; i < jsonArray.length(); i++) 
			{
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String everyId = jsonObject.getString("id");
				String email = jsonObject.getString("email");
				String reusername = jsonObject.getString("reusername");
				String username = jsonObject.getString("username");
				String replayEmail = jsonObject.getString("replyid");
				// Reply responses use the key "content", while comment responses use "contents".
				String contents = jsonObject.getString("content");
				String publishTime = jsonObject.getString("publishTime");
				String isViewed = jsonObject.getString("isViewed");//isViewed 0代表没有点击过
			    if(isViewed.equals("0"))
			    {
			    	isCheck++;
			    }
				minlinkList.add(setToLinkLists(everyId,email,replayEmail,username,reusername,contents,publishTime,isViewed));
 			}	
			// tweet_updated holds the no_scan text set in initView, which serves as the prefix
			// here.
			itemInfoListView.setScanTimes(""+tweet_updated.getText()+(minlinkList.size()-isCheck));
			itemInfoListView.setTimes(minlinkList.size()+"");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same layout as setToLinkList plus the isViewed flag.
	 */
	private HashMap<String, String> setToLinkLists(String everyId,String email,String replayEmail,
			String username,String reusername,String contents,String publishTime,String isViewed)
	{
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("id", everyId);
		hashMap.put("replayEmail", replayEmail);
		hashMap.put("email", email);
		hashMap.put("username", username);
		hashMap.put("reusername", reusername);
		hashMap.put("contents", contents);
		hashMap.put("publishTime", publishTime);
		hashMap.put("isViewed", isViewed);
		return hashMap;
		
	}
	
	/**
	 * Groups one row's four text views. getView fills one per row and stores it as the row's tag.
	 */
	class Holder
	{
		TextView textViewEmail;
		TextView textViewContent;
		TextView textViewTime;
		TextView textViewReplayEmail;

	}
	
	/**
	 * Reads rows straight from the shared mlinkList, so its count is always the current list size.
	 */
	class RepalyItemAdapter extends BaseAdapter
	{
		private LinkedList<HashMap<String,String>> linkList;
		private LayoutInflater inflater;

		public RepalyItemAdapter(Context context,LinkedList<HashMap<String, String>> mlinkList)
		{
			this.linkList = mlinkList;
			inflater = LayoutInflater.from(context);

		}
		
		@Override
		public int getCount() {
			return linkList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a new row on every call. Even positions use blog_item_selector1 and odd ones
		 * blog_item_selector2, so rows alternate.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			Holder holder = new Holder();
			View mView = null;
			mView = inflater.inflate(R.layout.user_blog_look_item_info, null);
			if(position%2==0)
			{
				mView.setBackgroundResource(R.drawable.blog_item_selector1);
			}
			else
			{
				mView.setBackgroundResource(R.drawable.blog_item_selector2);
			}
			
			holder.textViewEmail = (TextView)mView.findViewById(R.id.tv_user_blog_look_item_name_info);//名字
			holder.textViewReplayEmail = (TextView) mView.findViewById(R.id.tv_user_blog_look_item_name_info1);//名字
	        holder.textViewContent = (TextView)mView.findViewById(R.id.tv_user_blog_look_item_content_info);//内容
	        holder.textViewTime = (TextView)mView.findViewById(R.id.tv_user_blog_look_item_time_info);//时间
	        // The check marker is always hidden on this screen.
	        TextView tv_message_check = (TextView)mView.findViewById(R.id.tv_message_check);
	        tv_message_check.setVisibility(View.GONE);
	        mView.setTag(holder);
	        holder.textViewEmail.setText(linkList.get(position).get("username").toString().trim());
	       
	        // "0" marks a top-level comment, which hides the reply-to label. Any other value shows
	        // reply_to followed by reusername.
	        if(linkList.get(position).get("replayEmail").equals("0"))
	        {
	        	holder.textViewReplayEmail.setVisibility(View.GONE);
	        }
	        else//不为0说明是回复信息
	        {
	        	holder.textViewReplayEmail.setText(getString(R.string.reply_to)+linkList.get(position).get("reusername").toString()+"："); 
	        }
	        //解析内容中的表情
	        SpannableString ss = EmotionUtil.getExpressionString(BlogContentInfoActivity.this,linkList.get(position).get("contents").toString());  
	        holder.textViewContent.setText(ss);  
	        // Shows a relative time, or nothing if publishTime does not match sdf.
	        holder.textViewTime.setText(changeDateFormat(linkList.get(position).get("publishTime")));
	        return mView;
		}
		
	}
	
	@Override
	protected void setOnPreExecute(int flag) {
		super.setOnPreExecute(flag);
		switch (flag) {
		case 1318:
			showProgressDialog(getString(R.string.read_data));
			break;
		case 1323:
			showProgressDialog(getString(R.string.read_data));
			break;
		case 1327:
			showProgressDialog(getString(R.string.read_data));
			break;
		case 1328:
			showProgressDialog(getString(R.string.read_data));
			break;
		case 1329:
			showProgressDialog(getString(R.string.read_data));
			break;
		case 1330:
			showProgressDialog(getString(R.string.read_data));
			break;
		default:
			break;
		}
	}

	@Override
	protected void setOnPostExecute(String result, int flag) throws JSONException {
		
		super.setOnPostExecute(result, flag);
		switch (flag) {
		case 1318:
			getMessageFromAsync(result);
			break;
		case 1323:
			getDeleteCommentFromAsyc(result);
			break;
		case 1327:
			getMyBolgContentFromAsync(result);
			break;
		case 1328:
			getMoreDownMyBolgLookFromAsync(result,flag);
			break;
		case 1329:
			getMoreDownMyBolgLookFromAsync(result,flag);
			break;
		case 1330:
			getMyBolgLookFromAsync(result);
			break;
		default:
			break;
		}
	}

	@Override
	protected void dealAllFailed(int flag) {
		super.dealAllFailed(flag);
		enableEvent();
	}
	
}
