/*
 * Shows the conversation list screen: a LinearLayout that inflates a layout with a title bar, a
 * back button, a clear-all button and a list, then fills the list from the host activity's
 * database helper. The host context must be a CowayActivity, and its launching intent supplies
 * "email" and "cowayId". getDate rebuilds conversationList from the rows of queryAllConversation.
 * The adapter holds that same list, so each change to it is followed by updateIndexer and then
 * notifyDataSetChanged. Taps open ChatActivity for "chat" rows and SysMsgActivity otherwise; long
 * taps and the clear button delete from the database and the in-memory list together.
 */
package com.galratec.coway.ui.friends;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galratec.coway.CowayActivity;
import com.galratec.coway.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class ConversationView extends LinearLayout implements View.OnClickListener,AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener{
	private Context mContext;
	private LayoutInflater mInflater;
	private ConversationAdapter adapter;
	private String email = null;
	private String cowayId = null;
	public View common_title_bar = null;
	
	private ListView conversationListView;
	/**
	 * Each entry maps the keys time, email, name, flag, avatar and msg; the adapter reads this
	 * same instance rather than a copy of it.
	 */
	private ArrayList<HashMap<String, Object>> conversationList = new ArrayList<HashMap<String,Object>>();
	
	public ConversationView(Context context) {
		this(context, null);
	}

	public ConversationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		setLayoutParams(layoutParams);// 布局方式
		
		this.mContext = context;
		mInflater = LayoutInflater.from(mContext);
		// Both values come from the intent that started the host activity and are passed on
		// unchanged to every activity this view starts.
		email = ((Activity) mContext).getIntent().getStringExtra("email");
		cowayId = ((Activity) mContext).getIntent().getStringExtra("cowayId");
		
		initView();
		// initView must run first, because getDate uses the adapter that initView creates.
		getDate();
	}

	private void initView() {
		View view = mInflater.inflate(R.layout.friends_conversation, null);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		view.setLayoutParams(layoutParams);
		
		common_title_bar = view.findViewById(R.id.common_title_bar);
		common_title_bar.setBackgroundResource(R.drawable.home_top_bar);

		conversationListView = (ListView)view.findViewById(R.id.conversation_list);
		conversationListView.setOnItemClickListener(this);
		conversationListView.setOnItemLongClickListener(this);
		// Passing the list itself means later clear, add and remove calls here are seen by the
		// adapter once it is notified.
		adapter = new ConversationAdapter(mContext,conversationList,((CowayActivity)mContext).baseHelper);
		conversationListView.setAdapter(adapter);
		
		  Button back = (Button)view.findViewById(R.id.btn_left);
		  back.setCompoundDrawables(null, null, null, null);
		  back.setBackgroundResource(R.drawable.exit_icon_selector);
		  back.setText(R.string.back);
		  back.setOnClickListener(this);
		  
	      Button clean = (Button)view.findViewById(R.id.btn_right); 
	      clean.setCompoundDrawables(null, null, null, null);
	      clean.setBackgroundResource(R.drawable.exit_icon_selector);
	      clean.setText(R.string.clean_record);
	      clean.setOnClickListener(this);
	      
	      TextView title = (TextView)view.findViewById(R.id.title);
	      title.setText(R.string.conversation);
	      
		addView(view);
	}
	
	/**
	 * Clears the list and rebuilds it from every conversation row, then closes the cursor and
	 * refreshes the adapter.
	 */
	public void getDate() {
		conversationList.clear();
		Cursor cursor = ((CowayActivity) mContext).baseHelper.queryAllConversation();
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				
				// The stored date is parsed as "yyyy-MM-dd HH:mm:ss" and shown as "yyyy-MM-dd
				// kk:mm", so a stored time of 14:05:30 is shown as 14:05. If parsing fails, the
				// calendar keeps the current time, so the row shows the moment it was loaded.
				SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
			    String date = cursor.getString(cursor.getColumnIndex("date"));
				Calendar mCalendar = Calendar.getInstance();
				try {
					mCalendar.setTime(formatter.parse(date));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				String dateStr = DateFormat.format("yyyy-MM-dd kk:mm" , mCalendar).toString();
				map.put("time", dateStr);
				
				map.put("email", cursor.getString(cursor.getColumnIndex("otheremail")));
				map.put("name", cursor.getString(cursor.getColumnIndex("name")));
				map.put("flag", cursor.getString(cursor.getColumnIndex("flag")));
				byte [] iconByte = cursor.getBlob(cursor.getColumnIndex("photo"));
				map.put("avatar", iconByte);
				
				String msg = null;
				// A null message becomes an empty string; otherwise every "$" is replaced by "@",
				// so "a$b" is shown as "a@b".
				if (cursor.getString(cursor.getColumnIndex("message")) == null) {
					msg = "";
				} else {
					msg = cursor.getString(cursor.getColumnIndex("message")).replace("$", "@");
				}
				map.put("msg", msg);
				
				// An "addFriend" row is listed only while queryAllAddFriends returns at least one
				// row; rows with any other flag are always listed.
				if (cursor.getString(cursor.getColumnIndex("flag")).equals("addFriend")) {
					Cursor cursorAdd = ((CowayActivity) mContext).baseHelper.queryAllAddFriends();
					if (cursorAdd != null && cursorAdd.getCount() > 0)
						conversationList.add(map);
					cursorAdd.close();
				} else {
					conversationList.add(map);
				}
			}
		}
		cursor.close();
		// The indexer is rebuilt before the notification, so the redrawn list uses indexes that
		// match the new contents.
		adapter.updateIndexer();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		  case R.id.btn_left:
			  ((CowayActivity)mContext).backFromWhich();
			  break;
			  
		  case R.id.btn_right:
			  new AlertDialog.Builder(mContext).setIcon(android.R.drawable.ic_dialog_alert).
			  setTitle(R.string.remind).setMessage(R.string.delete_conversation_history)
			  .setNegativeButton(R.string.cancel , null).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((CowayActivity)mContext).baseHelper.cleanAllConversation();
							conversationList.clear();
							adapter.updateIndexer();
							adapter.notifyDataSetChanged();
						}
					}).show();
			  break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
		
		// The position indexes conversationList directly, which matches the adapter's order
		// because both share the list. Any flag other than "chat" leads to SysMsgActivity.
		if (conversationList.get(position).get("flag").equals("chat")) {
			Intent intent = new Intent(mContext, ChatActivity.class);
			intent.putExtra("name", conversationList.get(position).get("name").toString());
			intent.putExtra("email", email);
			intent.putExtra("cowayId", cowayId);
			intent.putExtra("otheremail", conversationList.get(position).get("email").toString());
			// The avatar bytes are taken from the tapped row view's tag, not from the map's
			// "avatar" entry.
			byte[] iconByte = (byte[])view.getTag();
			intent.putExtra("cowayId", cowayId);
			intent.putExtra("iconByte", iconByte);
			
			mContext.startActivity(intent);
		}else{
			Intent intent = new Intent(mContext, SysMsgActivity.class);
			intent.putExtra("email", email);
			intent.putExtra("cowayId", cowayId);
			mContext.startActivity(intent);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position,long id) {
		new AlertDialog.Builder(mContext).setIcon(android.R.drawable.ic_dialog_alert).
		  setTitle(R.string.remind).setMessage(R.string.delete_this_conversation_history).
		  setNegativeButton(R.string.cancel,null).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((CowayActivity)mContext).baseHelper.delectConversation(new String[]{conversationList.get(position).get("email").toString()});
				conversationList.remove(position);
				adapter.updateIndexer();
				adapter.notifyDataSetChanged();
			}
		}).show();
		// Returning true consumes the long press, so onItemClick does not also fire for it.
		return true;
	}
}
