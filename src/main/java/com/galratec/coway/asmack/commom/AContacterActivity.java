/*
 * Contact-list screen that passes roster, presence, subscription and chat broadcasts to a
 * ContacterListenner while it is resumed. It fetches the chat list from MChatsManager on create
 * and again on each resume. On resume the listener also gets the fresh list. Subclasses override
 * the empty refreshConversations hook, which runs on subscription requests and new messages.
 */
package com.galratec.coway.asmack.commom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.galratec.coway.asmack.manager.MChatsManager;
import com.galratec.coway.asmack.model.User;
import com.galratec.coway.comm.BaseAsyncActivity;

import java.util.ArrayList;

/**
 * 联系人相关操作
 * 
 * @see ContacterListenner
 */
public class AContacterActivity extends BaseAsyncActivity{

	private ContacterListenner mContacterListenner;
	private ContacterReceiver receiver;
	private ArrayList<String> chatsList;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	/**
	 * The receiver calls this listener without a null check, so it must be set before onResume
	 * registers the receiver.
	 */
	public void setContacterListenner(ContacterListenner mContacterListenner) {
		this.mContacterListenner = mContacterListenner;
	}

	/**
	 * 初始化
	 */
	private void init() {
		receiver = new ContacterReceiver();
		chatsList = MChatsManager.getChatsList();
	}

	/**
	 * 获得当前对话列表
	 * 
	 */
	protected ArrayList<String> getChats() {
		return chatsList;
	}

	/**
	 * 刷新对话列表
	 */
	public void refreshConversations() {
		
	}

	@Override
	protected void onPause() {
		// This call balances the registration in onResume, so broadcasts sent while the screen is
		// paused are not seen.
		unregisterReceiver(receiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		chatsList = MChatsManager.getChatsList();
		IntentFilter filter = new IntentFilter();
		filter.addAction("coway.roster.added");
		filter.addAction("coway.roster.deleted");
		filter.addAction("coway.presence.changed");
		filter.addAction("coway.roster.updated");
		filter.addAction("coway.subscribe");
		filter.addAction("coway.newchat");
		filter.addAction("coway.newmessage");
		registerReceiver(receiver, filter);
		if (mContacterListenner != null) {
			mContacterListenner.refreshChatsList(chatsList);
		}
		super.onResume();
	}

	private class ContacterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The user extra is read for every action, but only the four roster and presence
			// branches use it; the others read their own string extras.
			User user = intent
					.getParcelableExtra("coway_user");
			if ("coway.roster.added".equals(action)) {
				mContacterListenner.addUserReceive(user);
			} else if ("coway.roster.deleted".equals(action)) {
				mContacterListenner.deleteUserReceive(user);
			} else if ("coway.presence.changed".equals(action)) {
				mContacterListenner.changePresenceReceive(user);
			} else if ("coway.roster.updated".equals(action)) {
				mContacterListenner.updateUserReceive(user);
			} else if ("coway.subscribe".equals(action)) {
				mContacterListenner.subscripUserReceive(intent
						.getStringExtra("coway.subscribe.from"));
				refreshConversations();
			} else if ("coway.newchat".equals(action)) {
				String chatWith = intent.getStringExtra("newChat");
				// The new peer is added to the local list before the listener is told, so the list
				// passed to refreshChatsList already contains it.
				chatsList.add(chatWith);
				mContacterListenner.newChatTips(chatWith);
				mContacterListenner.refreshChatsList(chatsList);
			} else if ("coway.newmessage".equals(action)) { // 如果有新的消息传过来
				// 显示最近列表
				refreshConversations();
			}
		}

	}

}
