/*
 * Builds the friends screen as a LinearLayout holding a title bar, a search box, a pinned-header
 * expandable list of roster groups, and a flat search-result list that replaces the grouped list
 * while the box holds text. Contact-layer callbacks mostly rebuild the shared groupList and
 * childList from the Smack roster through refreshFriendList, and both adapters read those
 * collections in place. Group and friend edits go to ContacterManager or the roster of the
 * connection from ConnectionUtils, through methods that first call checkXMPP, which toasts and
 * skips the edit while disconnected. Row clicks open ChatActivity with the friend's name, id and
 * the avatar bytes kept in the row's tag.
 */
package com.galratec.coway.ui.friends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galratec.coway.CowayActivity;
import com.galratec.coway.R;
import com.galratec.coway.asmack.commom.ConnectionUtils;
import com.galratec.coway.asmack.commom.ContacterListenner;
import com.galratec.coway.asmack.manager.ContacterManager;
import com.galratec.coway.asmack.model.User;
import com.galratec.coway.ui.detailInfo.DetailInfo;
import com.galratec.coway.ui.settings.SharedPreferenceUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;

/**
 * 好友view
 */
@SuppressWarnings("deprecation")
public class FreindsView extends LinearLayout implements View.OnClickListener, TextWatcher, ContacterListenner {
	/**
	 * Must be an Activity, and a CowayActivity for the back button and group moves, because the
	 * constructor and those handlers cast it.
	 */
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Grouped friend list, hidden while the search box holds non-blank text.
	 */
	public PinnedHeaderExpandedListView mListView;
	private FriendGroupAdapter mAdapter;
	
	/**
	 * Read from the hosting Activity's intent; passed on to the chat and search screens and used
	 * to select the preference store.
	 */
	private String email;// 用户名
	
	private String cowayId;// coway号
	
	public View common_title_bar;// 公共标题
	
	/**
	 * Groups in the same order as groupList and childList after refreshFriendList, so one group
	 * position indexes all three.
	 */
	public ArrayList<ContacterManager.MRosterGroup> groups = new ArrayList<ContacterManager.MRosterGroup>();
	private EditText searchEdit;// 搜索好友输入框
	private Button addFriendBtn;
	private ImageView cleanImage;// 搜索好友，清空输入
	
	/**
	 * 群组列表
	 */
	private ArrayList<HashMap<String, Object>> groupList = new ArrayList<HashMap<String, Object>>();
	/**
	 * 组内列表
	 */
	private ArrayList<ArrayList<HashMap<String, Object>>> childList = new ArrayList<ArrayList<HashMap<String, Object>>>();
	
	/**
	 * Shown in place of mListView while the search text is non-blank.
	 */
	private ListView searchListView;
	/**
	 * 搜索好友列表
	 */
	private ArrayList<HashMap<String, Object>> searchList = new ArrayList<HashMap<String, Object>>();
	private MyAdapter searchAdapter;
	/**
	 * Per-user preferences selected by email; only the online/offline reminder flag is read here.
	 */
	private SharedPreferenceUtils shared;
	
	public FreindsView(Context context) {
		this(context, null);
	}
	
	/**
	 * Reads email and cowayId from the hosting Activity's intent, so the context must be an
	 * Activity whose intent carries them, then builds the view tree.
	 */
	public FreindsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));// 设置布局
		mContext = context;
		mInflater = LayoutInflater.from(context);
		email = ((Activity) mContext).getIntent().getStringExtra("email");
		cowayId = ((Activity) mContext).getIntent().getStringExtra("cowayId");
		shared = SharedPreferenceUtils.getIntance(mContext, email);
		initView();
	}
	
	/**
	 * 初始化View
	 */
	private void initView() {
		// Inflated with no parent, so its layout params are set explicitly before it is added.
		View mView = mInflater.inflate(R.layout.friends_my_friends, null);
		common_title_bar = mView.findViewById(R.id.common_title_bar);
		common_title_bar.setBackgroundResource(R.drawable.home_top_bar);
		mView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Added before the findViewById calls below, which search this layout's children for the
		// search box and both lists.
		addView(mView);
		Button leftBtn = (Button) mView.findViewById(R.id.btn_left);
		leftBtn.setCompoundDrawables(getResources().getDrawable(R.drawable.title_bar_divide_left), null, null, null);
		leftBtn.setBackgroundResource(R.drawable.exit_icon_selector);
		leftBtn.setText(R.string.back);
		leftBtn.setOnClickListener(this);
		View rightBtn = mView.findViewById(R.id.btn_right);
		// INVISIBLE rather than GONE keeps the button's space in the title bar.
		rightBtn.setVisibility(View.INVISIBLE);
		TextView titleText = (TextView) mView.findViewById(R.id.title);
		titleText.setText(R.string.friends);
		
		addFriendBtn = (Button) findViewById(R.id.add_friend);
		addFriendBtn.setOnClickListener(this);// 添加好友
		
		searchEdit = (EditText) findViewById(R.id.search_edit);// 搜索好友输入框
		searchEdit.addTextChangedListener(this);
		
		cleanImage = (ImageView) findViewById(R.id.cancel);// 清空按钮
		cleanImage.setOnClickListener(this);
		
		searchListView = (ListView) findViewById(R.id.search_list);// 搜索列表
		searchAdapter = new MyAdapter();
		searchListView.setAdapter(searchAdapter);// 设置适配器
		
		mListView = (PinnedHeaderExpandedListView) findViewById(R.id.friends_list);// 好友列表
		// The adapter keeps these same list objects, so refreshFriendList must clear and refill
		// them rather than assign new lists.
		mAdapter = new FriendGroupAdapter(mContext, groupList, childList);// 适配器
		mListView.setAdapter(mAdapter);// 设置适配器
		// 固定在顶部的分组头
		View groupHeaderView = LayoutInflater.from(mContext).inflate(R.layout.friends_my_friends_expand_group, mListView, false);
		// Header inflated against the list but not attached; the list draws it pinned at the top.
		mListView.setPinnedHeaderView(groupHeaderView);
		mListView.setOnScrollListener(mAdapter);
		// 设置点击事件
		mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				byte[] img = (byte[]) v.getTag();// 取出图片
				Intent intent = new Intent(mContext, ChatActivity.class);// 聊天窗口
				// The expandable list's positions index childList directly, since the adapter was
				// built on it.
				intent.putExtra("name", childList.get(groupPosition).get(childPosition).get("name").toString());// 对方名字
				intent.putExtra("email", email);
				intent.putExtra("otheremail", childList.get(groupPosition).get(childPosition).get("otheremail").toString());// 对方email
				intent.putExtra("cowayId", cowayId);
				intent.putExtra("iconByte", img);// 图片
				mContext.startActivity(intent);
				// Returns false, so the click is reported as not handled.
				return false;
			}
		});
		// 点击Item事件
		searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Holds the PNG avatar bytes that MyAdapter.getView stored on this row.
				byte[] img = (byte[]) view.getTag();// 图片
				Intent intent = new Intent(mContext, ChatActivity.class);// 聊天窗口
				// Search rows appear in searchList order, so the click position indexes it.
				intent.putExtra("name", searchList.get(position).get("name").toString());// 对方名字
				intent.putExtra("email", email);
				intent.putExtra("otheremail", searchList.get(position).get("otheremail").toString());// 对方email
				intent.putExtra("cowayId", cowayId);
				intent.putExtra("iconByte", img);// 图片
				mContext.startActivity(intent);
			}
		});
	}
	
	/**
	 * 更新好友列表
	 */
	private void refreshFriendList() {
		// Cleared in place because the adapters hold these list objects.
		groupList.clear();// 清理数据
		childList.clear();
		// Needs ConnectionUtils to return a live connection, since its roster is read directly.
		groups = ContacterManager.getGroups(mContext, ConnectionUtils.getConnection().getRoster());// 分组列表
		for (int i = 0; i < groups.size(); i++) {
			int onlineNum = 0;
			// 分组
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("title", groups.get(i).getName());
			// Each rebuild resets every group's expand flag to false.
			map.put("isexpand", false);
			// 子列表
			ArrayList<User> userlist = groups.get(i).getUsers();
			ArrayList<HashMap<String, Object>> childListItem = new ArrayList<HashMap<String, Object>>();
			for (int j = 0; j < userlist.size(); j++) {
				// Removes the fixed host suffix to get the id stored as otheremail; deleteFriend
				// and removeUserToGroup append it back.
				String JID = userlist.get(j).getJID().replace("@203.0.113.10", "");
				// The system user that createGroup places in groups is skipped, so it is neither
				// shown nor counted.
				if (!JID.equalsIgnoreCase("sysuser$service.example")) {
					HashMap<String, Object> mapChild = new HashMap<String, Object>();
					mapChild.put("otheremail", JID);
					mapChild.put("name", userlist.get(j).getUserName());
					mapChild.put("signature", userlist.get(j).getSignature());
					mapChild.put("avatar", userlist.get(j).getAvatar());
					mapChild.put("sex", userlist.get(j).getSex());
					mapChild.put("available", userlist.get(j).isAvailable());
					childListItem.add(mapChild);
					if (userlist.get(j).isAvailable()) {
						onlineNum++;
					}
				}
			}
			childList.add(childListItem);
			// Online count and shown total fill the group label; for example, 5 shown friends with
			// 2 available give friends_num formatted with 2 and 5.
			map.put("num", getResources().getString(R.string.friends_num, onlineNum, childListItem.size()));
			groupList.add(map);
		}
		// Notified only after both lists are rebuilt, so the adapter never sees groups without
		// child lists.
		mAdapter.notifyDataSetChanged();// 更新List
	}
	
	/**
	 * Returns this view for registration as the contact listener.
	 */
	public ContacterListenner getContacterListenner() {
		return this;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			searchEdit.setText("");// 清除输入
			break;
		case R.id.btn_left:
			((CowayActivity) mContext).backFromWhich();
			break;
		case R.id.add_friend:
			// Opens friend search with this user's email and cowayId.
			Intent intent = new Intent(mContext, SearchFriendsActivity.class);
			intent.putExtra("email", email);
			intent.putExtra("cowayId", cowayId);
			mContext.startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Cleared first, so each change rebuilds the results from nothing.
		searchList.clear();// 清空集合
		// Trimmed, so whitespace-only input counts as empty and restores the grouped list.
		String str = s.toString().trim();
		if (str.length() == 0) {
			cleanImage.setVisibility(View.GONE);// 隐藏清空按钮
			searchListView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		} else {
			cleanImage.setVisibility(View.VISIBLE);// 显示清空按钮
			searchListView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			// Matching is case-sensitive; a friend listed under several groups is added once for
			// each group it matches in.
			for (int i = 0; i < childList.size(); i++) {
				for (int j = 0; j < childList.get(i).size(); j++) {
					// A row matches if its name contains the text, or its otheremail contains the
					// text with '@' turned into '$', the form the ids are stored in. For example,
					// typing "a@b" matches an otheremail containing "a$b". Matches are the same map
					// objects as in childList.
					if (childList.get(i).get(j).get("name").toString().contains(str) || childList.get(i).get(j).get("otheremail").toString().contains(str.replace("@", "$"))) {
						searchList.add(childList.get(i).get(j));// 添加符合条件的好友
					}
				}
			}
		}
		// 更新查询List
		searchAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 得到所有分组
	 * 
	 * @return
	 */
	public ArrayList<ContacterManager.MRosterGroup> getAllGroups() {
		if (null == groups) {
			// 初始化所有分组
			groups = ContacterManager.getGroups(mContext, ConnectionUtils.getConnection().getRoster());
		}
		return groups;
	}
	
	/**
	 * 删除好友
	 * 
	 * @param groupPosition
	 * @param childPosition
	 */
	public void deleteFriend(int groupPosition, int childPosition) {
		// Rebuilds the full JID from the stripped id; an XMPPException is only printed.
		String userJid = childList.get(groupPosition).get(childPosition).get("otheremail") + "@203.0.113.10";
		try {
			removeSubscriber(userJid);
		} catch (XMPPException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 转移好友
	 * 
	 * @param groupPosition
	 * @param childPosition
	 * @param toGroupPosition
	 */
	public void removeUserToGroup(int groupPosition, int childPosition, int toGroupPosition) {
		try {
			// The shown child list leaves out the system user, so the friend is looked up by its JID.
			User user = ((CowayActivity) mContext).mApplication.contacters.get(childList.get(groupPosition).get(childPosition).get("otheremail") + "@203.0.113.10");
			// groups shares positions with childList, so both positions name the source and target
			// groups.
			String oldGroupName = groups.get(groupPosition).getName();
			String newGroupName = groups.get(toGroupPosition).getName();
			String strMyFriend = mContext.getString(R.string.my_friends_group);
			// Three cases: into the default group only leaves the old group, out of the default
			// group only joins the new one, otherwise a move; for example, dragging from "A" into
			// the default group only removes "A".
			if (newGroupName.equals(strMyFriend)) {// 移动到“我的好友”分组中
				removeUserFromGroup(user, oldGroupName);
			} else {
				if (oldGroupName.equals(strMyFriend)) {// 从“我的好友”分组拖到其他分组中
					addUserToGroup(user, newGroupName);
				} else {// 拖到其他分组中
					removeUserFromGroupToGroup(user, oldGroupName, newGroupName);
				}
			}
		} catch (Exception e) {
			// Any exception here, including a bad position or missing contact, ends in the failure
			// toast.
			e.printStackTrace();
			Toast.makeText(mContext, "移动好友失败！", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 改变分组名字
	 * 
	 * @param groupPosition
	 * @param newGroupName
	 */
	public void updateGroupName(int groupPosition, String newGroupName) {
		// Maps the position to the current group name, then renames through the name-based
		// overload.
		String oldGroupName = groups.get(groupPosition).getName();
		updateGroupName(oldGroupName, newGroupName);
	}
	
	/**
	 * 删除分组
	 * 
	 * @param groupPosition
	 */
	public void deleteGroup(int groupPosition) {
		// Empties the group by moving each friend out, then removing the system user; a roster
		// group exists only through its entries, so it vanishes once none remain.
		ArrayList<User> group = groups.get(groupPosition).getUsers();
		if (group.size() > 0) {// 先移动好友
			for (int i = 0; i < group.size(); i++) {
				addUserToGroup(group.get(i), null);
				removeUserFromGroup(group.get(i), groups.get(groupPosition).getName());
			}
		}
		User user = new User();
		// Same full system-user JID that createGroup adds to groups.
		user.setJID("sysuser$service.example@203.0.113.10");
		removeUserFromGroup(user, groups.get(groupPosition).getName());
	}
	
	/**
	 * 新的聊天信息返回
	 * 
	 * @param chatWith
	 *            聊天对象
	 */
	@Override
	public void newChatTips(String chatWith) {
		Toast.makeText(mContext, new StringBuilder(mContext.getString(R.string.new_msg_from)).append(chatWith.replace("$", "@").replace("@203.0.113.10", "")).toString(), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 刷新好友列表
	 * 
	 * @param chatsList
	 */
	@Override
	public void refreshChatsList(ArrayList<String> chatsList) {
		// The chat list argument is ignored; the whole friend list is rebuilt from the roster.
		refreshFriendList();
	}
	
	@Override
	public void addUserReceive(User user) {
		refreshFriendList();
	}
	
	/**
	 * 用户移出分组事件
	 * 
	 * @param user
	 */
	@Override
	public void deleteUserReceive(User user) {
		refreshFriendList();
	}
	
	/**
	 * 上下线通知
	 * 
	 * @param user
	 */
	@Override
	public void changePresenceReceive(User user) {
		// Toasts only when the reminder setting is on and the user is not the system user; the
		// list is refreshed in every case, null included.
		if (user != null && shared.getOnOffLineRemind() && !user.getJID().equalsIgnoreCase("sysuser$service.example@203.0.113.10")) {
			String setting_notification_online = mContext.getString(R.string.online);
			String setting_notification_offline = mContext.getString(R.string.offline);
			// String.valueOf turns a missing name into "null" rather than failing.
			Toast.makeText(mContext, new StringBuilder(String.valueOf(user.getUserName())).append(user.isAvailable() ? setting_notification_online : setting_notification_offline).toString(), Toast.LENGTH_SHORT).show();
		}
		refreshFriendList();
	}
	
	/**
	 * 该方法用于处理取到数据后的处理
	 * 
	 * @param user
	 */
	@Override
	public void updateUserReceive(User user) {
		refreshFriendList();
	}
	
	/**
	 * 用于处理订阅
	 * 
	 * @param subFrom
	 */
	@Override
	public void subscripUserReceive(String subFrom) {
	}
	
	/**
	 * 发送订阅相关的Presence
	 * @param type
	 * 			Presence.Type.subscribe订阅  Presence.Type.unsubscribed 取消订阅
	 * @param to
	 * 			User.getJID
	 */
	@Override
	public void sendSubscribe(Presence.Type type, String to) {
		// While disconnected nothing is sent; checkXMPP shows the toast.
		if (checkXMPP()) {
			Presence presence = new Presence(type);
			// Expects a full JID, as User.getJID gives.
			presence.setTo(to);// User.getJID
			ConnectionUtils.getConnection().sendPacket(presence);
		}
	}
	
	/**
	 * 设置好友备注
	 * 
	 * @param user
	 * @param nickName
	 */
	@Override
	public void setNickname(User user, String nickName) {
		if (checkXMPP()) {
			ContacterManager.setNickname(user, nickName, ConnectionUtils.getConnection());
		}
	}
	
	/**
	 * 把用户添加到分组中
	 * 
	 * @param user
	 * @param groupName
	 */
	@Override
	public void addUserToGroup(User user, String groupName) {
		if (checkXMPP()) {
			ContacterManager.addUserToGroup(user, groupName, ConnectionUtils.getConnection());
		}
	}
	
	/**
	 * 创建分组
	 * 
	 * @param groupName
	 */
	@Override
	public void createGroup(final String groupName) {
		// Refuses while any group shows no friends; a group holding only the system user counts as
		// empty, since refreshFriendList leaves it out.
		final int len = groupList.size();
		for (int i = 0; i < len; i++) {
			if (childList.get(i).size() <= 0) {
				Toast.makeText(mContext, "你有空的分组，不能再添加分组！", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// A null or empty name is ignored without any message.
		if (groupName != null && !"".equals(groupName) && checkXMPP()) {
			new AsyncTask<Void, Void, Void>() {
				
				@Override
				protected Void doInBackground(Void... params) {
					// Runs off the UI thread; the group is created only when the roster has none
					// of that name.
					RosterGroup rosterGroup = ConnectionUtils.getConnection().getRoster().getGroup(groupName);
					if (rosterGroup == null) {
						ConnectionUtils.getConnection().getRoster().createGroup(groupName);
					}
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					// Runs on the UI thread, so checkXMPP's toasts in the calls below can show.
					super.onPostExecute(result);
					try {
						ArrayList<String> list = new ArrayList<String>();
						String JID, groupTag;
						int j = 0;
						// Collects empty groups from the last refresh, which does not yet include
						// the new group, so groupName is appended separately.
						for (int i = 0; i < groups.size() && j < 10; i++) {// 获取所有空分组
							if (groups.get(i).getUsers().size() <= 0) {
								groupTag = groups.get(i).getName();
								list.add(groupTag);
							}
						}
						list.add(groupName);// 添加当前分组
						JID = "sysuser$service.example@203.0.113.10";
						String nickName = "";
						// The system-user roster entry is created only when the application's
						// contacters map lacks it. It is created in the groups at once: Smack lists a new
						// entry only after the server's roster push, which addUserToGroup may not wait for.
						if (!((CowayActivity) mContext).mApplication.contacters.containsKey(JID)) {
							// Roster.createEntry adds the system user in all listed groups and
							// sends a subscription request; a failure lands in the catch below and
							// is only printed.
							createSubscriber(JID, nickName, list.toArray(new String[list.size()]));
						}
						User user = new User();
						user.setJID(JID);
						// Putting the system user in each listed group keeps these otherwise empty
						// groups present in the roster.
						for (String SingleGroup : list) {
							addUserToGroup(user, SingleGroup);// 把系统用户加入所有空分组（包括当前创建的）
						}
					} catch (XMPPException e) {
						e.printStackTrace();
					}
				}
			}.execute();
		}
	}
	
	/**
	 * 把用户移出分组
	 * 
	 * @param user
	 * @param groupName
	 */
	@Override
	public void removeUserFromGroup(User user, String groupName) {
		if (checkXMPP()) {
			ContacterManager.removeUserFromGroup(user, groupName, ConnectionUtils.getConnection());
		}
	}
	
	/**
	 * 把用户从当前组移到其它分组中
	 * 
	 * @param user
	 * @param oldGroupName
	 * @param newGroupName
	 */
	@Override
	public void removeUserFromGroupToGroup(User user, String oldGroupName, String newGroupName) {
		if (checkXMPP()) {
			ContacterManager.removeUserFromGroupToGroup(user, oldGroupName, newGroupName, ConnectionUtils.getConnection());
		}
	}
	
	/**
	 * 创建订阅
	 * 
	 * @param userJid
	 * @param name
	 * @param groups
	 * @throws XMPPException
	 */
	@Override
	public void createSubscriber(String userJid, String name, String[] groups) throws XMPPException {
		if (checkXMPP()) {
			// Adds the roster item under the given name and groups, and sends a subscription
			// request.
			ConnectionUtils.getConnection().getRoster().createEntry(userJid, name, groups);
		}
	}
	
	/**
	 * 移除订阅
	 * 
	 * @param userJid
	 * @throws XMPPException
	 */
	@Override
	public void removeSubscriber(String userJid) throws XMPPException {
		if (checkXMPP()) {
			Roster roster = ConnectionUtils.getConnection().getRoster();
			// Looked up by full JID, the form deleteFriend builds.
			RosterEntry entry = roster.getEntry(userJid);
			roster.removeEntry(entry);
		}
	}
	
	/**
	 * 重命名分组
	 * 
	 * @param oldGroupName
	 * @param newGroupName
	 */
	@Override
	public void updateGroupName(String oldGroupName, String newGroupName) {
		if (checkXMPP()) {
			RosterGroup rosterGroup = ConnectionUtils.getConnection().getRoster().getGroup(oldGroupName);
			// Renaming rewrites the group name on every entry in it.
			rosterGroup.setName(newGroupName);// 修改分组名称
		}
	}
	
	/**
	 * Returns true only when the shared connection is connected; otherwise shows the
	 * connect-failed toast and returns false.
	 */
	private boolean checkXMPP() {
		XMPPConnection connection = ConnectionUtils.getConnection();
		boolean isConnect = false;
		if (!connection.isConnected()) {
			Toast.makeText(mContext, R.string.connect_failed, Toast.LENGTH_SHORT).show();// 未连接到服务端
		} else {
			isConnect = true;
		}
		return isConnect;
	}
	
	/**
	 * Feeds the search result list from searchList, whose maps are the same objects as in
	 * childList.
	 */
	class MyAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return searchList.size();
		}
		
		@Override
		public Object getItem(int position) {
			return searchList.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// Uses the position as the row id.
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Inflates a fresh row on every call, so each row gets its own click listener bound to
			// its position.
			convertView = mInflater.inflate(R.layout.friends_my_friends_expand_child, null);
			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);// 头像
			TextView name = (TextView) convertView.findViewById(R.id.name);// 名字
			TextView signature = (TextView) convertView.findViewById(R.id.signature);// 签名
			// Stored as a Boolean by refreshFriendList and unboxed here.
			boolean available = (Boolean) searchList.get(position).get("available");
			if (available) {
				name.setTextColor(Color.BLACK);
			} else {
				name.setTextColor(Color.GRAY);
			}
			name.setText(searchList.get(position).get("name").toString());
			signature.setText(searchList.get(position).get("signature").toString());
			String img = searchList.get(position).get("avatar").toString();
			// The avatar is decoded only when the string is non-empty. Otherwise, or when it is no
			// picture, the icon keeps the background from the layout.
			if (!"".equals(img)) {
				byte[] base64Bytes = Base64.decode(img, Base64.DEFAULT);
				ByteArrayInputStream blobIs = new ByteArrayInputStream(base64Bytes);
				Drawable drawable = Drawable.createFromStream(blobIs, "photo");
				if (drawable != null)
					icon.setBackgroundDrawable(drawable);
			}
			// 取出图片
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Whatever the icon's background is now, decoded avatar or layout default, is
			// compressed to PNG; PNG ignores the quality value.
			BitmapDrawable bd = (BitmapDrawable) icon.getBackground();
			bd.getBitmap().compress(Bitmap.CompressFormat.PNG, 50, baos);
			// Read back by the search list's item click handler and sent to the chat screen.
			convertView.setTag(baos.toByteArray());
			icon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent infoIntent = new Intent(mContext, DetailInfo.class);
					// The detail screen receives the friend's id under "email" along with the flag
					// value.
					infoIntent.putExtra("email", searchList.get(position).get("otheremail").toString()); // 用户名
					infoIntent.putExtra("flag", 14002);
					mContext.startActivity(infoIntent);
				}
			});
			// 返回转换过的View实例
			return convertView;
		}
		
	}
}
