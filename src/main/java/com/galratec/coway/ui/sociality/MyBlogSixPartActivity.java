/*
 * Lists the posts of one category, given as the "type" extra, in a pull-to-refresh list. From it
 * the user can search titles, open a post or start writing one. Three requests fill linkList: flag
 * 1314 reloads everything on create and on each resume, 1312 sends the first entry's time and
 * prepends the reply, and 1313 sends the last entry's time and appends the reply. setOnPostExecute
 * routes each reply by its flag. Each adapter reads the list it was built with, so every change to
 * linkList or tempList needs notifyDataSetChanged. Typing in the search box filters titles into
 * tempList and swaps which list is visible.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyBlogSixPartActivity extends BaseAsyncActivity implements TextWatcher,View.OnClickListener,AdapterView.OnItemClickListener{
	/**
	 * @param myEmail 登陆邮箱
	 * @param roleFlag 用户角色
	 * @param type 点击哪个条目
	 * @param btn_left 返回
	 * @param btn_right 发ｂｌｏｇ
	 * @param listView 展示的条目
	 * @param linkList 条目填充的内容
	 * @param search_edit　搜索编辑框
	 * @param search_clear　清楚搜索内容
	 * @param KINDMORE	点击更多标记
	 * @param KINDREFLASH 下拉刷新标记
	 * @param tempList 搜索内容
	 * @param tempView 搜索内容展示区
	 */
	private static int KINDREFLASH = 0;
	/**
	 * Sent as the "kind" value with KINDREFLASH above: 0 goes with the first entry's time on a
	 * pull-down, 1 with the last entry's time on a load-more.
	 */
	private static int KINDMORE = 1;
	private Button btn_left;
	private Button btn_right;
	private String type=null;
	private TextView textViewTitle;
	/**
	 * Read only for category 1 in sendBlogType, where 1 opens CommonCarpoolActivity and 0 or any
	 * other value shows a toast instead.
	 */
	private int roleFlag=0;
	private SixPartAdapter searchAdapter;
	private PullToRefreshListView listView;
	private SixPartAdapter sixPartAdapter;
	private ListView tempView;
	private EditText search_edit;
	private ImageView clearImageView;
	/**
	 * Display order of the main list: refresh results go to the front, load-more results to the
	 * back, and a full reload clears it first.
	 */
	private LinkedList<HashMap<String, String>> linkList=new LinkedList<HashMap<String,String>>();
	/**
	 * Search matches, holding the same map objects as linkList; shown by searchAdapter in
	 * tempView.
	 */
	private LinkedList<HashMap<String, String>> tempList=new LinkedList<HashMap<String,String>>();
	private String myEmail="";
	/**
	 * True while the search box holds non-blank text; tells onItemClick and onBackPressed which
	 * list is in front.
	 */
	private boolean have_search = false;
	
    /** 
	 *  方法_描述：启动View点击事件
	 */
	private void enableEvent() {
		btn_left.setClickable(true);
		btn_right.setClickable(true);
	}
	/** 
	 *  方法_描述：禁用View点击事件
	 */
	private void disableEvent() {
		btn_left.setClickable(false);
		btn_right.setClickable(false);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.mybolg_iteminfo_mydo);
    	roleFlag = getIntent().getIntExtra("roleFlag", 0);
    	myEmail = getIntent().getStringExtra("email");
    	type = getIntent().getStringExtra("type");
        btn_left = (Button) findViewById(R.id.btn_left);
        btn_right = (Button) findViewById(R.id.btn_right);
        textViewTitle = (TextView)findViewById(R.id.title);
        
        btn_left.setText(getResources().getString(R.string.back));
        btn_right.setText(getResources().getString(R.string.send_blog));
        btn_left.setOnClickListener(this);
        btn_right.setOnClickListener(this);
        // type must be non-null here; for category "4" the send button is hidden, and every other
        // category keeps it.
        if(type.equals("4"))
        {
        	btn_right.setVisibility(View.INVISIBLE);
        }
        
        search_edit = (EditText) findViewById(R.id.search_edit);
        search_edit.addTextChangedListener(this);
        clearImageView = (ImageView)findViewById(R.id.search_clear);
        clearImageView.setOnClickListener(this);
        
        listView=(PullToRefreshListView) findViewById(R.id.mybolg);
        tempView = (ListView) findViewById(R.id.search_list);
        // Each adapter keeps the list reference it is given, so later clear and add calls on these
        // lists show up after notifyDataSetChanged.
        sixPartAdapter=new SixPartAdapter(this,linkList);
        searchAdapter=new SixPartAdapter(this,tempList);
        listView.setAdapter(sixPartAdapter);
        tempView.setAdapter(searchAdapter);
        
        //给标题设置文字
        setTextToTitle(type);
        //刚建立填充内容
        sendMyBlogSixPartFromAsync(type);
        //刷新内容监听
        listView.setonRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				//下拉刷新内容
				sendMyBlogSixPartRefreshFromAsync(type);
			}
		});
        //点击更多监听
        listView.setOnMoreClickListener(new PullToRefreshListView.OnMoreClickListener() {
			
			@Override
			public void onMoreClick() {
				//更多
				sendMyBlogSixPartClickFromAsync(type);
			}
		});
        // Both lists share onItemClick, which uses have_search to tell them apart.
        listView.setOnItemClickListener(this);
        tempView.setOnItemClickListener(this);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Reloads the whole category each time the screen comes back, such as after returning from
    	// a form opened by sendBlogType. It also re-enables the buttons that were disabled before
    	// leaving.
    	enableEvent();
    	sendMyBlogSixPartFromAsync(type);
    }
    /**
     * 根据类型显示bolg标题
     * @param type
     */
    private void setTextToTitle(String type){
    	// Integer.parseInt throws for a null or non-numeric type; codes outside 1 to 6 leave the
    	// title unchanged.
    	switch(Integer.parseInt(type)){
    	//供应
    	case 1:
    		textViewTitle.setText(R.string.supply);
    		break;
    	//需求
    	case 2:
    		textViewTitle.setText(R.string.request);
    		break;
    	//交流
    	case 3:
    		textViewTitle.setText(R.string.interaction);
    		break;
    	//管理
    	case 4:
    		textViewTitle.setText(R.string.community_manage);
    		break;
    	//技术
    	case 5:
    		textViewTitle.setText(R.string.technic);
    		break;
    	//活动
    	case 6:
    		textViewTitle.setText(R.string.activity);
    		break;
    	}
    }
    /**
     * 异步获取某一类型的所有BLOG
     * @param type
     */
    private void sendMyBlogSixPartFromAsync(String type)
    {
    	// Sends only the category; the JSON array reply comes back under flag 1314 to
    	// getMyBlogSixPartFromAsync.
    	AsyncHandle asyncHandle=getAsyncTask(new String[]{"type"}, 1314, "getBlogTitle");
    	asyncHandle.execute(type);
    }
    //获取信息成功之后的处理
    public void getMyBlogSixPartFromAsync(String result) throws JSONException {
    	// Cleared before parsing, so a reply that fails partway leaves only the entries read so
    	// far.
    	linkList.clear();
    	try {
			JSONArray jsonArray=new JSONArray(result);
			for(int i=0;i<jsonArray.length();i++)
			{
				JSONObject jsonObject=jsonArray.getJSONObject(i);
				String username = jsonObject.getString("username");
				String id=jsonObject.getString("id");
				String title=jsonObject.getString("title");
				String email=jsonObject.getString("email");
				String publishTime=jsonObject.getString("publishTime");
				// Each element needs all five string fields, because org.json's getString throws
				// JSONException when one is missing.
				linkList.add(setHashMap(title, email, publishTime, id,username));
			}
			sixPartAdapter.notifyDataSetChanged();
			// Fewer than 15 entries removes the footer and 15 or more adds it; getFootState keeps
			// each change from being made twice. With 12 posts an existing footer goes, and with
			// 20 a missing footer is added.
			if(linkList.size()<15)
			{
				if(listView.getFootState())
				{
					listView.removeFooterView();
					listView.setFootState(false);
				}
			}
			else
			{
				if(!listView.getFootState())
				{
					listView.addFootView();
					listView.setFootState(true);
				}
			}
			// Buttons come back here if the whole reply parsed, else through dealAllFailed.
			enableEvent();
		} catch (JSONException e) {
			e.printStackTrace();
			// Rethrown after printing, so setOnPostExecute and its caller also see the failure.
			throw e;
		}
	}
    /**
     * 下拉刷新
     */
	private void sendMyBlogSixPartRefreshFromAsync(String type) {
    	String publishTime;
    	// An empty list has no first entry, so it sends the current time in the same pattern that
    	// changeDateFormat parses.
    	if(linkList.size()==0)
    	{
    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            publishTime = sdf.format(new Date());
    	}
    	else
    	{
    		publishTime=linkList.get(0).get("publishTime").toString().trim();
    	}
    	AsyncHandle asyncHandle=getAsyncTask(new String[]{"type","kind","publishTime"}, 1312, "updateBlogTitle");
    	asyncHandle.execute(type,KINDREFLASH,publishTime);
	}
	/**
	 * 下拉刷新结果处理
	 */
	public void getMyBlogSixPartRefreshFromAsync(String result) throws JSONException {
		try {
			JSONArray jsonArray=new JSONArray(result);
			if(jsonArray.length()!=0)
			{
				// Each item goes to the front in turn, so the reply order ends up reversed: A, B,
				// C appear as C, B, A above the old first entry.
				for(int i=0;i<jsonArray.length();i++)
				{
					JSONObject jsonObject=jsonArray.getJSONObject(i);
					String username = jsonObject.getString("username");
					String id=jsonObject.getString("id");
					String title=jsonObject.getString("title");
					String email=jsonObject.getString("email");
					String publishTime=jsonObject.getString("publishTime");
					linkList.addFirst(setHashMap(title, email, publishTime, id,username));
				}
				sixPartAdapter.notifyDataSetChanged();
				listView.onRefreshComplete();//恢复初始化状态
			}
			else
			{
				// An empty reply leaves the list unchanged and shows the all_blogs_news toast;
				// both branches end the refresh state.
				Toast.makeText(this, getResources().getString(R.string.all_blogs_news), Toast.LENGTH_SHORT).show();
				listView.onRefreshComplete();//恢复初始化状态
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw e;
		}
	}
	private void sendMyBlogSixPartClickFromAsync(String type) {
    	String publishTime;
    	if(linkList.size()==0)
    	{
    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            publishTime = sdf.format(new Date());
    	}
    	else
    	{
    		// Load-more keys on the bottom entry, the opposite end from the pull-down refresh.
    		publishTime=linkList.get(linkList.size()-1).get("publishTime").toString().trim();
    	}
    	AsyncHandle asyncHandle=getAsyncTask(new String[]{"type","kind","publishTime"}, 1313, "updateBlogTitle");
    	asyncHandle.execute(type,KINDMORE,publishTime);
	}
	
	public void getMyBlogSixPartClickFromAsync(String result) throws JSONException {
		try {
			JSONArray jsonArray=new JSONArray(result);
			if(jsonArray.length()!=0)
			{
				// A reply of fewer than 10 items, such as 7, removes the footer before they are
				// added; 10 or more keep it.
				if((jsonArray.length()<10) && listView.getFootState())
				{
					listView.removeFooterView();
					listView.setFootState(false);
				}
				for(int i=0;i<jsonArray.length();i++)
				{
					JSONObject jsonObject=jsonArray.getJSONObject(i);
					String username = jsonObject.getString("username");
					String id=jsonObject.getString("id");
					String title=jsonObject.getString("title");
					String email=jsonObject.getString("email");
					String publishTime=jsonObject.getString("publishTime");
					// Appended in reply order below the existing entries.
					linkList.addLast(setHashMap(title, email, publishTime, id,username));
				}
				sixPartAdapter.notifyDataSetChanged();
			}
			else
			{
				// An empty reply removes the footer, records its state and shows the
				// all_blogs_ends toast.
				listView.removeFooterView();
				listView.setFootState(false);
				Toast.makeText(this, getResources().getString(R.string.all_blogs_ends), Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw e;
		}
		
	}
	/**
	 * 给集合设置值
	 * @param title
	 * @param email
	 * @param publishTime
	 * @param id
	 * @param username
	 * @return
	 */
	private HashMap<String, String> setHashMap(String title,String email,String publishTime,String id,String username)
	{
		// These five keys are what the adapter, the title search, onItemClick and the refresh and
		// load-more time lookups read.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("title", title);
		hashMap.put("email", email);
		hashMap.put("publishTime", publishTime);
		hashMap.put("id", id);
		hashMap.put("username", username);
		return hashMap;
	}
	@Override
	protected void setOnPreExecute(int flag) {
		super.setOnPreExecute(flag);
		// 1314 shows the list's own refresh state and 1313 a progress dialog; 1312 shows nothing
		// extra here.
		switch(flag)
		{
		case 1314:
			listView.onRefreshStart();
			break;
		case 1313:
			showProgressDialog(getString(R.string.read_data));
			break;
		default:
			break;
		}
	}
	@Override
	protected void setOnPostExecute(String result, int flag) throws JSONException {
		super.setOnPostExecute(result, flag);
		switch(flag)
		{
		case 1314:
			// The refresh state ends before parsing, so it ends even when the parse throws.
			listView.onRefreshComplete();
			getMyBlogSixPartFromAsync(result);
			break;
		case 1312:
			getMyBlogSixPartRefreshFromAsync(result);
			break;
		case 1313:
			getMyBlogSixPartClickFromAsync(result);
			break;
		}
	}
	@Override
	protected void dealAllFailed(int flag) {
		super.dealAllFailed(flag);
		// Restores the buttons that onClick or sendBlogType left disabled.
		enableEvent();
		// An unreadable reply (its error passed on to the base) may have changed the list already.
		sixPartAdapter.notifyDataSetChanged();
		listView.onRefreshComplete();
	
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
			
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Emptied on every change, so each keystroke rebuilds the matches from the full linkList.
		tempList.clear();
		if(s.toString().trim().length()!=0)
		{
			have_search=true;
			tempView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			clearImageView.setVisibility(View.VISIBLE);
			for(int i=0;i<linkList.size();i++)
			{
				// A case-sensitive substring test of the trimmed title against the untrimmed typed
				// text: "Car" matches "Carpool today" but not "car pool".
				if( linkList.get(i).get("title").toString().trim().contains(s))
				{
					tempList.add(linkList.get(i));
				}
			}
			searchAdapter.notifyDataSetChanged();
		}
		else
		{
			clearImageView.setVisibility(View.GONE);
			tempView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			have_search = false;
		}
	}
	/**
	 * 当前在搜索，点击回退键
	 */
	@Override
	public void onBackPressed() {
		// While searching, back clears the query instead of leaving; that setText fires
		// onTextChanged, which hides the results and resets have_search.
		if(have_search)
		{
			search_edit.setText("");
			tempList.clear();
			searchAdapter.notifyDataSetChanged();
		}
		else
		{
			finish();
		}
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_left:
			disableEvent();
			finish();
			break;
		case R.id.btn_right:  
			// A branch of sendBlogType that opens nothing re-enables the buttons itself; otherwise
			// onResume does it on return.
			disableEvent();
			sendBlogType(type);
			break;
		case R.id.search_clear:
			clearImageView.setVisibility(View.GONE);
			search_edit.setText("");
			have_search = false;
			listView.setVisibility(View.VISIBLE);
			tempView.setVisibility(View.GONE);
			// Builds a new adapter over the same linkList and sets it on the list again.
			sixPartAdapter = new SixPartAdapter(this, linkList);
			listView.setAdapter(sixPartAdapter);
			break;
		}
	}
	/**
	 * @param 点击发BLOG之后
	 * @param type
	 */
	private void sendBlogType(String type) {
		// The same codes as setTextToTitle: 1 and 2 open CommonCarpoolActivity with flag 1 or 0,
		// and 3 to 6 open MyBlogFourModleActivity.
		switch(Integer.parseInt(type))
		{
		//车辆供求
		case 1:
			// Only roleFlag 1 may post in category 1; 0 and any other value each get their own
			// toast.
			if(roleFlag==0)
			{
				Toast.makeText(this, getResources().getString(R.string.you_have_no_car), Toast.LENGTH_LONG).show();
				enableEvent();
			}
			else if(roleFlag==1)
			{
				Intent intent=new Intent(this, CommonCarpoolActivity.class);
				intent.putExtra("flag",1);
				intent.putExtra("FLAG", "sixpart");
				intent.putExtra("email", myEmail);
				startActivity(intent);
			}
			else
			{
				Toast.makeText(this, getResources().getString(R.string.you_are_the_passager), Toast.LENGTH_LONG).show();
				enableEvent();
			}
			break;
		//拼车需求
		case 2:
			Intent intent=new Intent(this, CommonCarpoolActivity.class);
			intent.putExtra("flag",0);
			intent.putExtra("FLAG", "sixpart");
			intent.putExtra("email", myEmail);
			startActivity(intent);
			break;
		//交流
		case 3:
		//管理	
		case 4:
		//技术
		case 5:
		//活动
		case 6:
			// The type is passed on unchanged, and that screen picks its title from it.
			Intent intent1=new Intent(this, MyBlogFourModleActivity.class);
			intent1.putExtra("type", type);
			intent1.putExtra("FLAG", "sixpart");
			intent1.putExtra("email", myEmail);
			startActivity(intent1);
			break;
		}
	}
	/**
	 * Cached on each inflated row with setTag, so a recycled row skips its findViewById calls.
	 */
	class Holder{
		TextView tvId;
		TextView tvTitle;
		TextView tvEmail;
		TextView tvPublishTime;
	}
	/**
	 * Reads straight from the list it was given, without copying. getItem returns null, so
	 * onItemClick looks entries up in the lists by position.
	 */
	class SixPartAdapter extends BaseAdapter{
		LayoutInflater inflater;
		LinkedList<HashMap<String, String>> mlinkList;
		public SixPartAdapter(Context context, LinkedList<HashMap<String, String>> linkList) {
			inflater = LayoutInflater.from(context);
			mlinkList=linkList;
		}
		@Override
		public int getCount() {
			return mlinkList.size();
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
		 * Parses with the same pattern the refresh requests send and hands the current date and
		 * that time to BlogUtil.getDate; a parse failure leaves an empty string for the row.
		 */
		private String changeDateFormat(String publishTime){
			String result = "";
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			try {
				Date time = sdf.parse(publishTime);
		    	Date date=new Date();
				result = BlogUtil.getDate(MyBlogSixPartActivity.this, date, time);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return result;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if(convertView==null)
			{
				holder=new Holder();
				convertView = inflater.inflate(R.layout.myblog_six_part_item_mydo, null);
				holder.tvId=(TextView) convertView.findViewById(R.id.textView_id);
				holder.tvTitle=(TextView) convertView.findViewById(R.id.textView_title);
				holder.tvEmail=(TextView) convertView.findViewById(R.id.textView_email);
				holder.tvPublishTime=(TextView) convertView.findViewById(R.id.textView_data);
				convertView.setTag(holder);
			}else{
				holder=(Holder) convertView.getTag();
			}
			// Even and odd rows alternate between two background selectors.
			if(position%2 == 0){
				convertView.setBackgroundResource(R.drawable.blog_item_selector1);
			}else{
				convertView.setBackgroundResource(R.drawable.blog_item_selector2); 
			}
			// Row numbers start at one, so position 0 shows "1".
			holder.tvId.setText((position+1)+"");
			holder.tvTitle.setText(mlinkList.get(position).get("title").toString().trim());
			// The email column shows the username value.
			holder.tvEmail.setText(mlinkList.get(position).get("username").toString().trim());
			holder.tvPublishTime.setText(changeDateFormat(mlinkList.get(position).get("publishTime").toString().trim()));
			return convertView;
		}
		
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long itemId) {
		if(have_search)
		{
			String id = tempList.get(position).get("id").toString();
	    	Intent intent=new Intent(this, BlogContentInfoActivity.class);
	    	intent.putExtra("email", myEmail);
	    	intent.putExtra("id", id);
	    	intent.putExtra("flag", 1);
			intent.putExtra("FLAG", "sixpart");
	    	startActivity(intent);
		}
		else
		{
	    	// Main-list positions run one ahead of linkList, so position 1 opens entry 0; search
	    	// positions map straight onto tempList.
	    	String id = linkList.get(position-1).get("id").toString();
	    	Intent intent=new Intent(this, BlogContentInfoActivity.class);
	    	intent.putExtra("email", myEmail);
	    	intent.putExtra("id", id);
	    	intent.putExtra("flag", 1);
			intent.putExtra("FLAG", "sixpart");
	    	startActivity(intent);
		}
	}
}
