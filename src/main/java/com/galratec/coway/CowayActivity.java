/*
 * Hosts the main screen: a horizontally scrolling view group whose three screens are community
 * (0), home (1) and friends (2), plus the bottom bar, the contact context menu and exit handling.
 * onCreate reads the screen width and the login email, then setBasicInfo parses the login JSON
 * into this activity's fields, the shared application object and CommunityPageView.ROLEFLAG,
 * before HomePageView.initView reads them back. Screen switching is done with Scroller offsets
 * that are multiples of the width. Exiting sends an async "exitSystem" request with flag 201, and
 * both its result and failure callbacks finish the activity and optionally reopen login.
 */
package com.galratec.coway;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.galratec.coway.asmack.commom.AContacterActivity;
import com.galratec.coway.asmack.commom.ConnectionUtils;
import com.galratec.coway.asmack.manager.ContacterManager;
import com.galratec.coway.asmack.service.ContactService;
import com.galratec.coway.comm.BackgroundService;
import com.galratec.coway.comm.BaseAsyncActivity;
import com.galratec.coway.comm.DataBaseHelper;
import com.galratec.coway.ui.common.MyViewGroup;
import com.galratec.coway.ui.detailInfo.DetailInfo;
import com.galratec.coway.ui.friends.FriendPageView;
import com.galratec.coway.ui.loginRegister.LoginActivity;
import com.galratec.coway.ui.other.OtherActivity;
import com.galratec.coway.ui.settings.SettingsActivity;
import com.galratec.coway.ui.sociality.CommunityPageView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CowayActivity extends AContacterActivity implements View.OnClickListener {
	/**
	 * Index of the home screen; onCreate scrolls to width * SCREEN, e.g. 720 px on a 720 px-wide
	 * display.
	 */
	public final static int SCREEN = 1;// 默认主界面，在MyViewGroup中
	private MyViewGroup mViewGroup;
	/**
	 * Static so that changeRole() and HomePageView can read it without an instance; 0, 1 and 2
	 * select different home-page states.
	 */
	public static int roleFlag = 0;// 角色标志
	public String phoneNum;// 我的手机号
	public String email;// 我的邮箱（即登陆id）
	public String cowayId;
	public String userName;// 我的名字
	public String notice;// 公告
	/**
	 * Every screen index in this class is derived from the scroll offset divided by this width.
	 */
	private int width;// 默认情况下屏幕宽度作为翻页屏幕
	/** 社区聊天界面 */
	private CommunityPageView community;
	/** 首页 */
	private static HomePageView homePage;
	/** 朋友界面 */
	private FriendPageView friendsPage;
	/** 是否已发送退出请求 */
	private boolean isExitApp = false;
	public DataBaseHelper baseHelper;
	/** 是否要切换帐号 */
	private boolean isChange = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels; // 获得屏幕宽度
		mViewGroup = (MyViewGroup) findViewById(R.id.viewgroup);
		// 定位默认的主屏
		mViewGroup.scrollTo(width * SCREEN, mViewGroup.getScrollY());
		community = (CommunityPageView) findViewById(R.id.community);
		homePage = (HomePageView) findViewById(R.id.home);
		friendsPage = (FriendPageView) findViewById(R.id.friends);
		// Long presses on the contact list open the menu built in onCreateContextMenu.
		registerForContextMenu(friendsPage.getFriendsView().mListView);// 设置联系人子view长按监听
		setContacterListenner(friendsPage.getContacterListenner());
		email = getIntent().getStringExtra("email");
		// The database helper is opened per login email and closed in onDestroy.
		baseHelper = new DataBaseHelper(this, email);
		initView();
	}

	private void initView() {
		// progressbar is only assigned inside HomePageView.initView, so on first creation this
		// branch is skipped; it applies if initView has run before.
		if (homePage.progressbar != null) {
			homePage.progressbar.setVisibility(View.VISIBLE);
			homePage.chRole.setVisibility(View.GONE);
		}
		// Parsing the login JSON also triggers homePage.initView, so the click listeners below are
		// set after the home page has its data.
		setBasicInfo(getIntent().getStringExtra("info"));
		findViewById(R.id.home_icon).setOnClickListener(this);
		findViewById(R.id.home_icon).setSelected(true);
		findViewById(R.id.person_info).setOnClickListener(this);
		findViewById(R.id.setting).setOnClickListener(this);
		findViewById(R.id.more).setOnClickListener(this);
	}

	/**
	 * 刷新对话列表
	 */
	@Override
	public void refreshConversations() {
		super.refreshConversations();
		// The conversation reload is skipped while the friends page reference has not been
		// assigned.
		if (friendsPage != null) {
			friendsPage.getConversationView().getDate();
		}
	}

	// 设置个人控制信息
	private void setBasicInfo(String result) {
		// Fields are assigned in order, so a missing key part-way (e.g. "passengerMaxNum") throws
		// after the earlier ones have already been stored in both places.
		try {
			JSONObject jObject = new JSONObject(result);
			cowayId = jObject.getString("cowayId");
			userName = jObject.getString("userName");
			roleFlag = jObject.getInt("roleFlag");
			phoneNum = jObject.getString("phoneNum");
			notice = jObject.getString("notice");
			mApplication.userName = jObject.getString("userName");
			mApplication.roleFlag = jObject.getInt("roleFlag");
			mApplication.cowayId = jObject.getString("cowayId");
			mApplication.myPhoneNum = jObject.getString("phoneNum");
			mApplication.maxPersonNum = jObject.getInt("passengerMaxNum");
			CommunityPageView.ROLEFLAG = roleFlag;
			homePage.initView();
		} catch (JSONException e) {
			e.printStackTrace();
			// Fallback profile: role 0 and a welcome notice, so the home page can still be
			// initialised.
			cowayId = "0";
			userName = "";
			roleFlag = 0;
			phoneNum = "";
			notice = getString(R.string.welcome);
			CommunityPageView.ROLEFLAG = roleFlag;
			homePage.initView();
		}
	}

	/**
	 * 设置person角色 1：车主 2：乘客
	 */
	public static void changeRole() {
		// Relies on onCreate having stored the static homePage; it pushes the current static
		// roleFlag to both the community page and the home page.
		CommunityPageView.ROLEFLAG = roleFlag;
		homePage.changeRole(roleFlag);
	}

	// 选项设置，联系人列表
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		// Child rows get three items (ids 0, 1, 2) and group rows get two (ids 0, 1);
		// onContextItemSelected maps the same ids back by row type.
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			menu.setHeaderTitle("操作");
			// 定义MenuItem的返回值
			menu.add(0, 0, 0, R.string.delete_friend);
			menu.add(0, 1, 0, R.string.move_group);
			menu.add(0, 2, 0, R.string.add_group);
		} else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			menu.setHeaderTitle("操作");
			// 定义MenuItem的返回值
			menu.add(0, 0, 0, R.string.rename_group);
			menu.add(0, 1, 0, R.string.remove_group);
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	public boolean onContextItemSelected(MenuItem item) {
		final String strMyFriend = getString(R.string.my_friends_group);
		int groupPosition;
		int childPosition;
		// The packed position is decoded again here because the same item ids mean different
		// actions for child and group rows.
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) { // 长按的是一个子项
			groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
			switch (item.getItemId()) {
			case 0:
				friendsPage.getFriendsView().deleteFriend(groupPosition, childPosition);
				return true;
			case 1:
				final ArrayList<ContacterManager.MRosterGroup> groups = friendsPage.getFriendsView().getAllGroups();
				// Dialog entries follow getAllGroups order, so the chosen index `which` is passed
				// on as the target group position.
				final String[] items = new String[groups.size()];
				for (int i = 0; i < groups.size(); i++) {
					items[i] = groups.get(i).getName();
				}
				// Copied into final locals so the dialog listener can use them after this method
				// returns.
				final int groupPos = groupPosition;
				final int childPos = childPosition;
				new AlertDialog.Builder(CowayActivity.this).setTitle(R.string.move_group).setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						friendsPage.getFriendsView().removeUserToGroup(groupPos, childPos, which);
					}

				}).show();

				break;
			case 2:
				final EditText edGroupName = new EditText(CowayActivity.this);
				// Group names are limited to 15 characters while typing.
				InputFilter[] filters = { new InputFilter.LengthFilter(15) };
				edGroupName.setFilters(filters);
				new AlertDialog.Builder(CowayActivity.this).setTitle(R.string.add_group).setView(edGroupName).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						/*
						 * 添加组名
						 */
						String groupName = edGroupName.getText().toString().trim();
						// The default friends group name is reserved; choosing it only shows a
						// "group exists" toast.
						if (!groupName.equals(strMyFriend)) {
							friendsPage.getFriendsView().createGroup(groupName);// 创建组名
						} else {
							Toast.makeText(CowayActivity.this, R.string.group_exist, Toast.LENGTH_SHORT).show();
						}
					}
				}).show();
				break;
			default:
				break;
			}
		} else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			switch (item.getItemId()) {
			case 0:
				final int groupPos = groupPosition;
				final EditText edGroupName1 = new EditText(CowayActivity.this);
				InputFilter[] filters = { new InputFilter.LengthFilter(15) };
				edGroupName1.setFilters(filters);
				// The rename field starts with the current name of the long-pressed group.
				edGroupName1.setText(friendsPage.getFriendsView().groups.get(groupPos).getName());
				new AlertDialog.Builder(CowayActivity.this).setTitle(R.string.rename_group).setView(edGroupName1).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						/*
						 * 修改组名
						 */
						String newGroupName = edGroupName1.getText().toString().trim();
						// An empty trimmed name closes the dialog without renaming.
						if (!"".equals(newGroupName)) {
							if (!newGroupName.equals(strMyFriend)) {
								friendsPage.getFriendsView().updateGroupName(groupPos, newGroupName);
							} else if (newGroupName.equals(strMyFriend)) {
								Toast.makeText(CowayActivity.this, R.string.group_exist, Toast.LENGTH_SHORT).show();
							}
						}
					}
				}).show();
				break;
			case 1:
				/*
				 * 删除组
				 */
				friendsPage.getFriendsView().deleteGroup(groupPosition);
				break;
			default:
				break;
			}
		}

		return false;
	}

	// 停服务
	private void stopService() {
		// The chat connection is dropped before both services are stopped.
		ConnectionUtils.getConnection().disconnect();
		Intent intent = new Intent(this, ContactService.class);
		stopService(intent);
		intent = new Intent(this, BackgroundService.class);
		stopService(intent);
	}

	private void exitAPP() {
		// Guards against sending the exit request twice.
		if (!isExitApp) {
			// 结束系统之前访问后台，从系统删除本用户
			BaseAsyncActivity.AsyncHandle asyncHandle = getAsyncTask(new String[] { "email" }, 201, "exitSystem");
			asyncHandle.execute(email);
			// This branch only runs when the flag is false, so the toggle always sets it to true.
			isExitApp = isExitApp ? false : true;
		}

	}

	protected void onResume() {
		// Conversations are reloaded each time the activity returns to the foreground.
		refreshConversations();
		super.onResume();
	}

	protected void onDestroy() {
		// Sends the exit request first, then tears down the connection, services, database and the
		// shared application lists.
		exitAPP();
		stopService();
		baseHelper.close();
		mApplication.isOnLine = false;
		mApplication.codelist.clear();
		mApplication.startlist.clear();
		mApplication.contacters.clear();
		super.onDestroy();
	}

	// 捕获返回按钮的事件
	public void onBackPressed() {
		// Back never leaves directly: it either returns to the home screen or asks whether to
		// exit.
		backFromWhich();
	}

	public void onFinish() {
		// Clears the guard so the exit request is sent again even if one was already sent, and
		// sets the inherited isExit flag.
		isExitApp = false;
		isExit = true;
		exitAPP();
	}

	/**
	 * 回到首页
	 */
	public void backFromWhich() {
		// Ignored while a scroll animation is still running.
		if (mViewGroup.getScrollerIsFinish()) {
			// 判断当前是哪一个屏幕
			int which = mViewGroup.getScrollX() / width;
			if (which == 1) {
				isExit();
			} else if (which < 1) {
				// From screen 0 it scrolls by +width over 1000 ms, e.g. 0 to 720, which is the
				// home screen.
				mViewGroup.mScroller.startScroll(which * width, 0, width, 0, 1000);
				mViewGroup.invalidate();
			} else if (which > 1) {
				// From screen 2 it scrolls by -width, e.g. 1440 to 720.
				mViewGroup.mScroller.startScroll(which * width, 0, -width, 0, 1000);
				mViewGroup.invalidate();
			}
		}
	}

	/**
	 * 从首页跳转到指定页面
	 */
	public void goToWhich(int which) {
		// Assumes the view starts on the home screen: with width 720, goToWhich(2) moves 720 to
		// 1440 and goToWhich(0) moves 720 to 0.
		mViewGroup.mScroller.startScroll(SCREEN * width, 0, (which - 1) * width, 0, 1000);
		mViewGroup.invalidate();
		findViewById(R.id.home_icon).setSelected(false);
	}

	/**
	 * 判断滑动到哪个界面，选择对应的底部按钮选中
	 * 
	 * @param screen
	 */
	public void ScrollView(int screen) {
		// Only screen 1 (home) keeps the home icon highlighted.
		switch (screen) {
		case 1:
			findViewById(R.id.home_icon).setSelected(true);
			break;

		default:
			findViewById(R.id.home_icon).setSelected(false);
			break;
		}

	}

	/**
	 * 是否要退出操作
	 */
	public void isExit() {
		String msg = getString(R.string.exit_comfire);
		// While a carpool is in progress only an OK dialog is shown, so the user cannot exit from
		// here.
		if (mApplication.isCarpooling) {// 当前拼车期间不能退出系统
			msg = "你已与人拼车成功，Ta正在等待你的搭载开始,"
					+ "为了不耽误Ta的行程，请与Ta取消搭载，谢谢合作！";
			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.remind).setMessage(msg).setPositiveButton(R.string.ok, null).show();
		} else {
			// Being online only changes the confirmation text to warn that exiting takes the user
			// offline.
			if (mApplication.isOnLine) {
				msg = "你已在实时拼车中上线，如果退出会下线，你是否确定退出？";
			}
			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.remind).setMessage(msg).setNegativeButton(R.string.cancel, null)
					.setNeutralButton("切换帐号", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// isChange is read when the exit request (flag 201) completes, to
							// decide whether to open the login screen.
							isChange = true;
							onFinish();
						}
					})
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							isChange = false;
							onFinish();
						}
					}).show();
		}

	}

	@Override
	protected void setOnPreExecute(int flag) {
		super.setOnPreExecute(flag);
	}

	protected void setOnPostExecute(String result, int flag) throws JSONException {
		super.setOnPostExecute(result, flag);
		switch (flag) {
		// Flag 201 is the "exitSystem" request sent from exitAPP.
		case 201:
			finish();
			if (isChange) {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			}
			break;
		}
	}

	protected void dealAllFailed(int flag) {
		super.dealAllFailed(flag);
		switch (flag) {
		// A failed exit request ends the same way as a successful one, so the app still closes or
		// switches account.
		case 201:
			finish();
			if (isChange) {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		boolean isPassenger = true;
		// Roles 0 and 2 count as passenger and 1 as car owner; any other value keeps the default
		// of passenger.
		if (roleFlag == 0 || roleFlag == 2) {
			isPassenger = true;
		} else if (roleFlag == 1) {
			isPassenger = false;
		}
		switch (v.getId()) {
		// Each of these three buttons passes the same five extras so the opened screen knows the
		// user and role.
		case R.id.person_info:// 个人中心信息
			intent.setClass(CowayActivity.this, DetailInfo.class);
			intent.putExtra("email", email);
			intent.putExtra("role", isPassenger);
			intent.putExtra("userName", userName);
			intent.putExtra("cowayId", cowayId);
			intent.putExtra("myPhoneNum", phoneNum);
			startActivity(intent);
			break;
		case R.id.setting:// 系统设置
			intent.setClass(CowayActivity.this, SettingsActivity.class);
			intent.putExtra("email", email);
			intent.putExtra("role", isPassenger);
			intent.putExtra("userName", userName);
			intent.putExtra("cowayId", cowayId);
			intent.putExtra("myPhoneNum", phoneNum);
			startActivity(intent);
			break;
		case R.id.more:// 更多系统设置
			intent.setClass(CowayActivity.this, OtherActivity.class);
			intent.putExtra("email", email);
			intent.putExtra("role", isPassenger);
			intent.putExtra("userName", userName);
			intent.putExtra("cowayId", cowayId);
			intent.putExtra("myPhoneNum", phoneNum);
			startActivity(intent);
			break;
		case R.id.home_icon:// 如果不在主界面，跳转回主界面
			// Taps during a running scroll animation are ignored; from a side screen it scrolls
			// back to home.
			if (mViewGroup.getScrollerIsFinish()) {
				int which = mViewGroup.getScrollX() / width;
				if (which != 1) {
					backFromWhich();
				}
				v.setSelected(true);
			}
			break;
		default:
			break;
		}
	}

}
