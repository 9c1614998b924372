/*
 * Hosts three switchable sub-views for neighbours, friends and conversations beneath three image
 * buttons, swapping the single child of the inflated layout's content area. Each sub-view is
 * created on first use and kept, so switching back shows the same instance with its state. flag
 * records which view is shown, so clicking the active button does nothing. Construction starts on
 * the friends view with its button selected.
 */
package com.galratec.coway.ui.friends;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galratec.coway.R;
import com.galratec.coway.asmack.commom.ContacterListenner;

/**
 * 社交界面视图
 */
public class FriendPageView extends LinearLayout implements View.OnClickListener {

	private static final int NEIGHBOUR = 0; //邻居
	private static final int FREINDS = 1; //朋友
	private static final int CONVERSATION = 2; //对话
	/**
	 * Holds one of the three constants; only setContentView changes it, based on the class of the
	 * view it shows.
	 */
	private int flag = 0; //界面标记位
	
	private LayoutInflater mInflater;
	private ImageView neighbour; //邻居图片
	private ImageView freinds; //朋友图片
	private ImageView conversation; //对话图片
	private ConversationView conversationView; //对话视图
	private FreindsView freindsView; //朋友视图
	private NearbyPeopleView neighbourView; //邻居视图
	private LinearLayout contentView; //界面内容试图
	
	private  Context mContext;
	
	public FriendPageView(Context context) {
		this(context, null);
	}

	public FriendPageView(Context context,  AttributeSet attrs) {
		super(context, attrs);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mContext = context;
		mInflater = LayoutInflater.from(context);
		initView();
		// initView must run first, because setContentView needs contentView and the next line
		// needs freinds.
		setContentView(getFriendsView());
		freinds.setSelected(true);
	}
	
	
	public void changedSkind(int ss){
	}
	
	private void initView() {
		View layout = mInflater.inflate(R.layout.friends, null);
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		contentView = (LinearLayout) layout.findViewById(R.id.content);
		neighbour = (ImageView) layout.findViewById(R.id.neighbour);
		neighbour.setOnClickListener(this);
		freinds = (ImageView) layout.findViewById(R.id.friends);
		freinds.setOnClickListener(this);
		conversation = (ImageView) layout.findViewById(R.id.conversation);
		conversation.setOnClickListener(this);
		addView(layout);
	}
	
	private void setContentView(View view) {
		// The content area holds at most one sub-view. The old one is removed before the new one
		// is added, and it stays referenced in its field for reuse.
		if(contentView.getChildCount() != 0) {
			contentView.removeViewAt(0);
		}
		contentView.addView(view);
		if (view instanceof NearbyPeopleView) {
			flag = NEIGHBOUR;
		}else if(view instanceof FreindsView) {
			flag = FREINDS;
		}else if (view instanceof ConversationView) {
			flag = CONVERSATION;
		}
	}

	/** 
	* @return  返回邻居视图 
	*/
	private NearbyPeopleView getNeighbourView() {
		if(neighbourView == null) {
			neighbourView = new NearbyPeopleView(mContext);
		}
		return neighbourView;
	}
	
	/** 
	* @return  返回朋友视图 
	*/
	public FreindsView getFriendsView() {
		if(freindsView == null) {
			freindsView = new FreindsView(mContext);
		}
		return freindsView;
	}
	
	/** 
	* @return  返回对话视图 
	*/
	public ConversationView getConversationView() {
		if(conversationView == null) {
			conversationView = new ConversationView(mContext);
		}
		return conversationView;
	}
	
	/** 
	* @return  返回好友状态监听 
	*/
	public ContacterListenner getContacterListenner(){
		// Creates the friends view on demand, so the listener always belongs to the same instance
		// that the friends button shows.
		if(freindsView == null) {
			freindsView = new FreindsView(mContext);
		}
		return freindsView.getContacterListenner();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.neighbour:
			// Skips a click on the tab already shown; otherwise it shows the new view and leaves
			// only the clicked button selected.
			if (flag != NEIGHBOUR) {
				setContentView(getNeighbourView());
				v.setSelected(true);
				freinds.setSelected(false);
				conversation.setSelected(false);
				
			}
			break;
		case R.id.friends:
			if (flag != FREINDS) {
				setContentView(getFriendsView());
				v.setSelected(true);
				neighbour.setSelected(false);
				conversation.setSelected(false);
			}
			break;
		case R.id.conversation:
			if (flag != CONVERSATION) {
				setContentView(getConversationView());
				v.setSelected(true);
				neighbour.setSelected(false);
				freinds.setSelected(false);
			}
			break;
		default:
			break;
		}
		
	}


	
}
