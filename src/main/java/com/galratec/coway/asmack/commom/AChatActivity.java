/*
 * Base screen for a one-to-one XMPP chat: onCreate finds or opens the Smack Chat with the peer
 * named in the intent and loads a local message pool from MChatsManager. Outgoing text goes
 * through sendMessage. Incoming messages arrive as "coway.newmessage" broadcasts, which are heard
 * only while the activity is resumed. Subclasses draw messages through refreshMessage and
 * updateDate.
 */
package com.galratec.coway.asmack.commom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Toast;

import com.galratec.coway.R;
import com.galratec.coway.asmack.base.BaseActivity;
import com.galratec.coway.asmack.manager.MChatsManager;
import com.galratec.coway.asmack.model.IMMessage;

import java.util.ArrayList;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

public abstract class AChatActivity extends BaseActivity {

	protected String to; // chat的参与者的jid
	protected String otheremail; // chat的参与者的名字
	private Chat chat = null;
	private ArrayList<IMMessage> message_pool = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		otheremail = getIntent().getStringExtra("otheremail");
		// The peer JID is the intent's name plus a fixed server suffix, and the receiver strips
		// that same suffix when it names senders from other chats.
		to = otheremail + "@203.0.113.10";
		if (to != null) {
			String threadId = MChatsManager.chatThreads.get(to);
			// A thread already recorded in MChatsManager for this peer is reused so replies stay
			// in it; otherwise a new chat with no listener is created.
			chat = ConnectionUtils.getConnection().getChatManager().getThreadChat(threadId);
			if (chat == null) {
				chat = ConnectionUtils.getConnection().getChatManager()
						.createChat(to, null);
			}
			message_pool = MChatsManager.getMessages(to); // 获取聊天记录
		}
	}

	@Override
	protected void onPause() {
		unregisterReceiver(receiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		message_pool = MChatsManager.getMessages(to);
		IntentFilter filter = new IntentFilter();
		filter.addAction("coway.newmessage");
		registerReceiver(receiver, filter);
		super.onResume();
	}

	/**
	 * 获取消息池
	 */
	protected ArrayList<IMMessage> getMessages() {
		return message_pool;
	}

	/**
	 * 发送消息
	 * 
	 * @param msg
	 *            消息内容
	 */
	protected void sendMessage(String msg) {
		XMPPConnection xmppConnection = ConnectionUtils.getConnection();
		if (!xmppConnection.isConnected()) {
			Toast.makeText(this, R.string.connect_failed, Toast.LENGTH_SHORT)
					.show();
		} else {
			try {
				String time = ConnectionUtils.getStringTime();
				Message msgNormal = new Message();
				msgNormal.setProperty("immessage.time", time);
				msgNormal.setBody(msg);
				// The pools are updated only after a successful send; if sendMessage throws, the
				// catch skips them and nothing is drawn.
				chat.sendMessage(msgNormal);

				// 将自己发布的消息也添加至消息池
				IMMessage imm = new IMMessage();
				imm.setMsgType(1);
				// Own messages get type 1 and are keyed by the peer's JID, like received ones, so
				// both land in one conversation history.
				imm.setFromSubJid(chat.getParticipant());
				imm.setContent(msg);
				imm.setTime(time);
				message_pool.add(imm);
				MChatsManager.message_pool.add(imm);
				refreshMessage(imm);
				updateDate(imm);
			} catch (XMPPException e) {
				e.printStackTrace();
			}

		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("coway.newmessage".equals(action)) {
				IMMessage msg = intent
						.getParcelableExtra("immessage.key");
				if (to.equals(msg.getFromSubJid())) {
					message_pool.add(msg);
					refreshMessage(msg);
				} else {
					String from = msg.getFromSubJid().replace(
							"@203.0.113.10", "");
					String messageFrom = getString(R.string.new_msg_from);
					Toast.makeText(AChatActivity.this,
							messageFrom + from.replace("$", "@"),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	protected abstract void refreshMessage(IMMessage msg);

	protected abstract void updateDate(IMMessage msg);
}
