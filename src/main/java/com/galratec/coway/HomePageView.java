/*
 * Home screen panel that reads the login profile from its host CowayActivity and turns it into
 * button listeners, the role-switch button and the scrolling notice. initView must be called after
 * the activity has filled its profile fields, and it assigns the views that the other methods use.
 * Button taps either launch feature activities with the user's email, role and ids, or ask the
 * host to scroll to the community or friends screen. Switching role keeps four copies of the role
 * (this view, the application object, CowayActivity.roleFlag and CommunityPageView.ROLEFLAG) in
 * step, and when the user is online it also reports the change to the server and marks the user
 * offline.
 */
package com.galratec.coway;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galratec.coway.comm.AsyncHandle;
import com.galratec.coway.ui.booking.BookingActivity;
import com.galratec.coway.ui.carpoolingInstant.MainMapActivity;
import com.galratec.coway.ui.friends.FriendPageView;
import com.galratec.coway.ui.history.CarpoolHistoryActivity;
import com.galratec.coway.ui.roundservices.RoundservicesActivity;
import com.galratec.coway.ui.sociality.CommunityPageView;

public class HomePageView extends LinearLayout
		implements AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * True for passenger and false for car owner; this drives the carpool icon and the selected
	 * state of the role button.
	 */
	private boolean isPassenger = true;
	private int roleFlag;
	private String cowayId;
	private String userName;
	private String email;
	private String phoneNum;
	private String notice;
	public View common_title_bar = findViewById(R.id.common_title_bar);
	public Button chRole;// 角色切换按钮
	public ProgressBar progressbar;
	private TextView mTipTextView;// 滚动条文字
	private Context mContext;
	/**
	 * Created once and reused for every button tap; each tap writes its extras again before
	 * starting the activity.
	 */
	Intent intent;

	public HomePageView(Context context) {
		this(context, null);
	}

	public HomePageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}

	public void initView() {
		// mContext must be the CowayActivity whose setBasicInfo has already run, or these fields
		// are read before they are set.
		email = ((CowayActivity) mContext).email;// 获取邮箱（登陆id）
		roleFlag = CowayActivity.roleFlag;// 获取角色标志
		userName = ((CowayActivity) mContext).userName;// 获取：名字
		cowayId = ((CowayActivity) mContext).cowayId;// 获取人车为一体id
		phoneNum = ((CowayActivity) mContext).phoneNum;// 获取：手机号
		notice = ((CowayActivity) mContext).notice;// 获取：公告
		findViewById(R.id.exit).setOnClickListener(this);
		findViewById(R.id.carpooling_instant).setOnClickListener(this);
		findViewById(R.id.booking).setOnClickListener(this);
		findViewById(R.id.circumjacent_service).setOnClickListener(this);
		findViewById(R.id.history).setOnClickListener(this);
		findViewById(R.id.sociality).setOnClickListener(this);
		findViewById(R.id.friends_icon).setOnClickListener(this);
		progressbar = (ProgressBar) findViewById(R.id.progressbar);
		progressbar.setVisibility(View.GONE);
		chRole = (Button) findViewById(R.id.change_role);
		chRole.setSelected(true);
		chRole.setOnClickListener(this);
		// Role 0 hides the switch button and acts as passenger; 1 (car owner) and 2 (passenger)
		// both show it.
		if (roleFlag == 0) {
			chRole.setVisibility(View.GONE);
			isPassenger = true;
		} else if (roleFlag == 1) {
			chRole.setVisibility(View.VISIBLE);
			isPassenger = false;
		} else if (roleFlag == 2) {
			chRole.setVisibility(View.VISIBLE);
			isPassenger = true;
		}
		mTipTextView = (TextView) findViewById(R.id.tip);
		mTipTextView.setHorizontalFadingEdgeEnabled(false);
		// Selecting the text view lets the notice scroll.
		mTipTextView.setSelected(true);
		mTipTextView.setText(notice);
		changeRole();
	}

	/**
	 * 修改角色
	 * 
	 * @param roleFlag
	 */
	public void changeRole(int roleFlag) {
		// Same role mapping as initView, used when CowayActivity.changeRole pushes a role from
		// outside.
		this.roleFlag = roleFlag;
		if (roleFlag == 0) {
			chRole.setVisibility(View.GONE);
			isPassenger = true;
		} else if (roleFlag == 1) {
			chRole.setVisibility(View.VISIBLE);
			isPassenger = false;
		} else if (roleFlag == 2) {
			chRole.setVisibility(View.VISIBLE);
			isPassenger = true;
		}

		changeRole();
	}

	/**
	 * 按钮变化
	 */
	private void changeRole() {
		// A passenger sees the "for car" icon and a car owner sees the "for passenger" one.
		if (isPassenger) {
			((ImageView) findViewById(R.id.carpooling_instant))
					.setImageResource(R.drawable.icon_carpooling_instant_for_car);
		} else {
			((ImageView) findViewById(R.id.carpooling_instant))
					.setImageResource(R.drawable.icon_carpooling_instant_for_passenger);
		}
		chRole.setSelected(isPassenger);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (view.getTag() != null) {
			// Tags are compared by their class string; friends and community tags scroll the host
			// to screen 2 or 0 instead of opening an activity.
			if (view.getTag().toString().trim().equals(FriendPageView.class.toString())) {
				((CowayActivity) getContext()).goToWhich(2);
			} else if (view.getTag().toString().trim()
					.equals(CommunityPageView.class.toString())) {
				((CowayActivity) getContext()).goToWhich(0);
			} else {
				// Any other tag must be a Class, which is started as an activity.
				Intent goTo = new Intent(getContext(), (Class<?>) view.getTag());
				goTo.putExtra("email", email);
				goTo.putExtra("role", isPassenger);
				goTo.putExtra("userName", userName);
				goTo.putExtra("cowayId", cowayId);
				goTo.putExtra("myPhoneNum", phoneNum);
				getContext().startActivity(goTo);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (intent == null) {
			intent = new Intent();
		}
		intent.putExtra("email", email);
		intent.putExtra("role", isPassenger);
		intent.putExtra("userName", userName);
		intent.putExtra("cowayId", cowayId);
		intent.putExtra("myPhoneNum", phoneNum);
		switch (v.getId()) {
		case R.id.exit:
			((CowayActivity) mContext).isExit();
			break;
		case R.id.carpooling_instant:// 实时拼车
			intent.setClass(getContext(), MainMapActivity.class);
			getContext().startActivity(intent);
			break;
		case R.id.booking:// 预约拼车
			intent.setClass(getContext(), BookingActivity.class);
			getContext().startActivity(intent);
			break;
		case R.id.circumjacent_service:// 周边服务
			intent.setClass(getContext(), RoundservicesActivity.class);
			getContext().startActivity(intent);
			break;
		case R.id.history:// 拼车历史
			intent.setClass(getContext(), CarpoolHistoryActivity.class);
			getContext().startActivity(intent);
			break;
		case R.id.sociality:// 社区
			((CowayActivity) getContext()).goToWhich(0);
			break;
		case R.id.friends_icon:
			((CowayActivity) getContext()).goToWhich(2);
			break;
		case R.id.change_role:
			/*
			 * 角色切换
			 */
			if (((CowayActivity) mContext).mApplication.isOnLine) {// 如果以上线，是否要下线呢？
				new AlertDialog.Builder(mContext).setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.remind).setMessage(R.string.is_change_role)
						.setNegativeButton(R.string.cancel, null)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Flips the role and stores it as 2 for passenger or 1 for car
								// owner in all three shared places.
								isPassenger = isPassenger ? false : true;
								((CowayActivity) mContext).mApplication.roleFlag = isPassenger ? 2
										: 1;
								CowayActivity.roleFlag = isPassenger ? 2 : 1;
								CommunityPageView.ROLEFLAG = isPassenger ? 2 : 1;
								changeRole();
								// 角色改变的时候，更改数据库的角色，并发送下线请求
								AsyncHandle asyncHandle = new AsyncHandle(mContext,
										new String[] { "email", "roleFlag", "onlineStatus" },
										706, "changeCarpoolingStatus");
								// The server call sends the flipped role as 1 for passenger and 0
								// otherwise, with online status 0 (offline).
								asyncHandle.execute(email, isPassenger ? 1 : 0, 0);
								((CowayActivity) mContext).mApplication.isOnLine = false;
							}
						}).show();

			} else {
				// Offline, the role is flipped locally with no server request.
				isPassenger = isPassenger ? false : true;
				((CowayActivity) mContext).mApplication.roleFlag = isPassenger ? 2 : 1;
				CowayActivity.roleFlag = isPassenger ? 2 : 1;
				CommunityPageView.ROLEFLAG = isPassenger ? 2 : 1;
				changeRole();
			}
			break;
		default:
			break;
		}
	}
}
