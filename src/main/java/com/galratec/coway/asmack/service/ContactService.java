/*
 * Keeps one account's XMPP session reacting while the app runs: it answers subscription presences,
 * mirrors roster changes into mApplication.contacters, and turns incoming chat messages into
 * database rows, in-package broadcasts, sound, vibration and a notification. onCreate registers
 * the subscription filter and chat listener on the current connection before any start intent
 * arrives. Those listeners use mApplication, baseHelper and shared, which are only set once
 * onStartCommand receives an intent. Profile lookups go out through getUserInfo with a flag, and
 * the same flag values (15002 update, 15003 add, 15004 request) choose the branch in
 * transJSONObjectToUser. Shared state lives in static collections on MChatsManager and
 * ContacterManager.addFlag as well as the application's contacters map keyed by bare JID.
 */
package com.galratec.coway.asmack.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.text.format.DateFormat;
import android.util.Base64;
import android.widget.Toast;

import com.galratec.coway.MainApplication;
import com.galratec.coway.R;
import com.galratec.coway.asmack.commom.ConnectionUtils;
import com.galratec.coway.asmack.manager.ContacterManager;
import com.galratec.coway.asmack.manager.MChatsManager;
import com.galratec.coway.asmack.model.IMMessage;
import com.galratec.coway.asmack.model.User;
import com.galratec.coway.comm.AsyncHandle;
import com.galratec.coway.comm.DataBaseHelper;
import com.galratec.coway.ui.friends.ChatActivity;
import com.galratec.coway.ui.settings.SharedPreferenceUtils;
import com.galratec.coway.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unbound service, since onBind returns null, so it is driven only by start intents; each start
 * that carries an intent re-reads the account email and rebuilds the per-account helpers.
 */
public class ContactService extends Service {

	/**
	 * Every new-message notification uses this id, so each one replaces the previous; onDestroy
	 * cancels it together with id 1.
	 */
	private static final int NOTIFICATIONID = 0;
	private NotificationManager notificationManager;
	/**
	 * Account name from the start intent; joined with '@' and the fixed domain suffix it forms
	 * this account's own bare JID, which presenceChanged skips.
	 */
	private String email;
	private MainApplication mApplication;
	/**
	 * Per-account database opened in onStartCommand and closed in onDestroy; the chat listener and
	 * updateConversation write through it.
	 */
	private DataBaseHelper baseHelper;
	/**
	 * Per-account preferences that decide whether playMedia and onVibrator do anything.
	 */
	private SharedPreferenceUtils shared;
	/**
	 * Set in initRoster, so it stays null until an intent arrives, hence the null check in
	 * onDestroy.
	 */
	private Roster roster = null;

	/* 操作日期 */
	private Calendar mCalendar = Calendar.getInstance();

	/**
	 * Set in onCreate through initChatManager and kept so onDestroy can remove the same listener.
	 */
	private ChatManager chatManager = null;

	// 用于订阅好友邀请
	private PacketListener subscriptionPacketListener = new PacketListener() {
		// Only receives subscribe presences the filter in addSubscriptionListener let through,
		// meaning the sender had no pending subscribed mark. In accept_all mode it subscribes back
		// at once; otherwise flag 15004 makes transJSONObjectToUser record the request through
		// updateConversation.
		@Override
		public void processPacket(final Packet packet) {

			if (Roster.getDefaultSubscriptionMode().equals(
					Roster.SubscriptionMode.accept_all)) {
				Presence subscription = new Presence(Presence.Type.subscribe);
				subscription.setTo(packet.getFrom());
				ConnectionUtils.getConnection().sendPacket(subscription);
			} else {
				// 好友请求
				getUserInfo(packet.getFrom(), 15004);
			}
		}
	};

	/* 好友状态变更监听器 */
	private RosterListener rosterListener = new RosterListener() {
		// 好友在线状态变更
		@Override
		public void presenceChanged(Presence presence) {

			// JID
			String subscriber = presence.getFrom().split("/")[0];

			// 判断JID是否是自己
			if (!subscriber.equals(new StringBuilder().append(email)
					.append("@203.0.113.10").toString())) {

				// The intent is built before the lookup, so the broadcast still goes out for a JID
				// that is not in contacters, just without a user extra.
				Intent intent = new Intent();
				intent.setAction("coway.presence.changed");
				intent.setPackage(getPackageName());

				// The old User is read before the map entry is replaced so transEntryToUser can
				// build the new one from it plus the roster entry.
				RosterEntry entry = roster.getEntry(subscriber);
				User user = mApplication.contacters.get(subscriber);

				// 好友集合中查找好友
				if (mApplication.contacters.containsKey(subscriber)) {

					// 放置好友到广播Intent
					intent.putExtra("coway_user",
							mApplication.contacters.get(subscriber));
					// The broadcast carries the previous User object, while the map ends up
					// holding the converted one.
					mApplication.contacters.remove(subscriber);
					mApplication.contacters.put(subscriber,
							ContacterManager.transEntryToUser(user, entry,
									roster));

				}
				// 发送广播
				sendBroadcast(intent);
			}
		}

		// 用于更新好友，只处理第一个地址
		@Override
		public void entriesUpdated(Collection<String> addresses) {

			// On an empty collection nothing is fetched; with flag 15002 the stored User is only
			// replaced if the JID is already in contacters.
			Iterator<String> iterator = addresses.iterator();
			if (iterator.hasNext()) {
				String address = iterator.next();

				getUserInfo(address, 15002);

			}

		}

		// 用于删除好友
		@Override
		public void entriesDeleted(Collection<String> addresses) {

			// One roster.deleted broadcast goes out per address, including addresses not in
			// contacters, whose user extra is then null.
			for (String address : addresses) {

				Intent intent = new Intent();
				intent.setAction("coway.roster.deleted");
				intent.setPackage(getPackageName());

				// 从好友集合中移除
				User user = null;
				if (mApplication.contacters.containsKey(address)) {

					user = mApplication.contacters.get(address);
					mApplication.contacters.remove(address);

				}

				// 放置好友到广播Intent
				intent.putExtra("coway_user", user);

				// 发送广播
				sendBroadcast(intent);

			}

		}

		// 用于添加好友，只处理第一个地址
		@Override
		public void entriesAdded(Collection<String> addresses) {

			// Flag 15003 is the branch that stores the fetched User in contacters and broadcasts
			// roster.added.
			Iterator<String> iterator = addresses.iterator();
			if (iterator.hasNext()) {
				String address = iterator.next();

				getUserInfo(address, 15003);

			}

		}

	};

	// 会话监听器
	private ChatManagerListener chatListener = new ChatManagerListener() {

		@Override
		public void chatCreated(final Chat chat, boolean createdLocally) {

			// chatThreads is keyed by the full participant JID with resource, while chatsNumbers
			// and chatsList use the bare JID, so a new resource of a known contact adds a thread
			// but no duplicate list entry. The message listener below is added on every
			// chatCreated call, known participant or not.
			if (!MChatsManager.chatThreads.containsKey(chat.getParticipant())) {
				MChatsManager.chatThreads.put(chat.getParticipant(),
						chat.getThreadID());
				String chatWith = chat.getParticipant().split("/")[0];
				if (!MChatsManager.chatsNumbers.containsKey(chatWith)) {
					MChatsManager.chatsNumbers.put(chatWith, chatWith);
					MChatsManager.chatsList.add(chatWith);

				}

			}

			// 消息监听器
			chat.addMessageListener(new MessageListener() {

				@Override
				public void processMessage(Chat chat, Message message) {

					// A message without a body (a typing notice) is no message to keep or announce.
					if (message.getBody() == null) {
						return;
					}
					// Vibration happens before the carpool check, so both carpool and private
					// messages vibrate.
					onVibrator();
					IMMessage msg = new IMMessage();
					// The sender's immessage.time property wins; only when it is absent is the
					// local time used.
					String time = (String) message
							.getProperty("immessage.time");
					if (time == null) {
						time = ConnectionUtils.getStringTime();
					}
					msg.setTime(time);
					msg.setContent(message.getBody());

					// Error-type messages get type 1, everything else 0.
					if (Message.Type.error == message.getType()) {
						msg.setType(1);
					} else {
						msg.setType(0);
					}

					msg.setFromSubJid(message.getFrom().split("/")[0]);

					// Bodies with the carpool prefix only go out as a carpoolnewmessage broadcast;
					// they skip the pool, the database, the sound and the notification.
					if (msg.getContent().startsWith("coway.carpool.promise")) {
						Intent intentCarpool = new Intent("coway.carpoolnewmessage");
						intentCarpool.setPackage(getPackageName());
						intentCarpool.putExtra("coway.carpoolwith.key", msg);
						
						sendBroadcast(intentCarpool);
					} else {
						// 私聊
						MChatsManager.message_pool.add(msg);

						// 修改会话列表中对应的会话信息
						String chatWith = chat.getParticipant().split("/")[0];
						String otherEmail = chatWith.replace(
								"@203.0.113.10", "");
						Cursor cursor = baseHelper
								.queryConversation(new String[] { otherEmail });
						ContentValues values = new ContentValues();
						// mCalendar is a shared field reset to the current time before each use,
						// so the stored date is the receive time, not the message time.
						mCalendar.setTimeInMillis(System.currentTimeMillis());
						String date = DateFormat.format(
								"yyyy-MM-dd kk:mm:ss", mCalendar)
								.toString();
						String userName = otherEmail.replace("$", "@");

						byte[] photo = null;
						// 得到好友名称和头像
						if (mApplication.contacters != null
								&& mApplication.contacters.size() > 0) {
							// contacters is keyed by the full bare JID, so the suffix is appended
							// back; when a contact is found, chatWith becomes its display name and
							// that is what the newchat broadcast carries.
							User user = mApplication.contacters.get(otherEmail
									+ "@203.0.113.10");
							if (user != null) {
								userName = user.getUserName();
								String avatarBase64 = user.getAvatar();
								photo = Base64
										.decode(avatarBase64, Base64.DEFAULT);
								chatWith = user.getUserName();
							}
						}
						// A new conversation row stores photo and the 'chat' flag; an existing row
						// only gets name and date, so its stored photo is kept.
						if (cursor.getCount() == 0) {
							values.put("otheremail", otherEmail);
							values.put("name", userName);
							values.put("photo", photo);
							values.put("flag", "chat");
							values.put("date", date);
							baseHelper.insertConversation(values);
						} else {
							values.put("name", userName);
							values.put("date", date);
							baseHelper.updateConversation(values,
									new String[] { otherEmail });
						}
						cursor.close();

						// 通知会话列表有新聊天
						Intent newChatIntent = new Intent("coway.newchat");
						newChatIntent.setPackage(getPackageName());
						newChatIntent.putExtra("newChat", chatWith);

						sendBroadcast(newChatIntent);

						// 插入消息到messages
						ContentValues historyValues = new ContentValues();
						// History rows use the same suffix-free key as the conversation row, taken
						// here from the sender's bare JID.
						historyValues.put(
								"otheremail",
								msg.getFromSubJid().replace(
										"@203.0.113.10", ""));
						historyValues.put("date", msg.getTime());
						historyValues.put("message", msg.getContent());
						historyValues.put("flag", Integer.valueOf(msg.getMsgType()));
						baseHelper.insertHistory(historyValues);

						Intent newMessageIntent = new Intent(
								"coway.newmessage");
						newMessageIntent.setPackage(getPackageName());

						newMessageIntent.putExtra("immessage.key", msg);

						sendBroadcast(newMessageIntent);
						playMedia(R.raw.msg);

						// The notification appears only while the app is in the background; sound
						// and broadcasts happen either way.
						if (Util.isAppOnBackground(getBaseContext())) {
							showNotification(message);
						}
					}
				}
			});
		}
	};

	@Override
	public void onCreate() {

		super.onCreate();
		// Both registrations use the connection current at creation; onDestroy removes the same
		// listeners from it.
		addSubscriptionListener();

		initChatManager();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// With a null intent, as Android passes when restarting a sticky service, the account
		// fields keep their prior values or stay null and no roster or presence work is done.
		mApplication = (MainApplication) getApplication();
		if (intent != null) {
			email = intent.getStringExtra("email");
			baseHelper = new DataBaseHelper(this, email);
			shared = SharedPreferenceUtils.getIntance(this, email);

			initRoster();
			sendPresence();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 初始化chatmanager
	 */
	private void initChatManager() {
		chatManager = ConnectionUtils.getConnection().getChatManager();
		chatManager.addChatListener(chatListener);

		// The static collections are replaced rather than cleared, so anything left from an
		// earlier run of the service is dropped.
		MChatsManager.chatThreads = new HashMap<String, String>();
		MChatsManager.message_pool = new ArrayList<IMMessage>();
		MChatsManager.chatsNumbers = new HashMap<String, String>();
		MChatsManager.chatsList = new ArrayList<String>();
	}

	/**
	 * 初始化通讯录
	 */
	private void initRoster() {

		roster = ConnectionUtils.getConnection().getRoster();
		// Removing before adding keeps repeated starts from registering the listener twice on the
		// same roster.
		roster.removeRosterListener(rosterListener);
		roster.addRosterListener(rosterListener);
		// 登录时已在通讯录里的好友不经过 entriesAdded，在这里取他们的资料
		for (RosterEntry entry : roster.getEntries()) {
			getUserInfo(entry.getUser(), 15003);
		}
	}

	/**
	 * 上线（登录时没有发出席）。好友资料的请求和本任务在同一个顺序执行的 AsyncTask 队列里，所以离线期间的
	 * 请求、拒绝和消息送来时，监听器都已注册，好友也都已在 contacters 里。
	 */
	private void sendPresence() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				ConnectionUtils.getConnection().sendPacket(
						new Presence(Presence.Type.available));
			}
		}.execute();
	}

	/**
	 * 订阅监听器
	 */
	private void addSubscriptionListener() {

		// The filter does the handshake work as well as deciding delivery:
		// ContacterManager.addFlag holds, per sender, the last unmatched subscribe or subscribed
		// presence. Only the subscribe branch below ever returns true.
		PacketFilter filter = new PacketFilter() {

			@Override
			public boolean accept(Packet packet) {

				if (packet instanceof Presence) {
					final Presence presence = (Presence) packet;

					if (presence.getType().equals(Presence.Type.subscribed)) {

						// error stands for no mark, since addFlag has no entry for this sender.
						Presence.Type tempFlag = Presence.Type.error;
						if (ContacterManager.addFlag.containsKey(presence
								.getFrom())) {
							tempFlag = ContacterManager.addFlag.get(presence
									.getFrom());
						}

						// Trace: we sent a request, so a subscribe from B arrived first and was
						// marked; B's subscribed now finds that mark, clears it and falls through
						// to return false.
						if (tempFlag.equals(Presence.Type.subscribe)) {

							ContacterManager.addFlag.remove(presence.getFrom());

						} else {

							// A subscribed with no prior subscribe is remembered and not
							// delivered; the matching subscribe later completes the pair below.
							ContacterManager.addFlag.put(presence.getFrom(),
									presence.getType());
							return false;
						}

					} else if (presence.getType()
							.equals(Presence.Type.subscribe)) {

						Presence.Type tempFlag = Presence.Type.error;
						if (ContacterManager.addFlag.containsKey(presence
								.getFrom())) {
							tempFlag = ContacterManager.addFlag.get(presence
									.getFrom());
						}

						// 正在订阅的消息，同意双向订阅
						if (tempFlag.equals(Presence.Type.subscribed)) {

							// 同意订阅与被订阅
							Presence subscribed = new Presence(
									Presence.Type.subscribed);
							// Accepts the sender's request and asks to subscribe back, giving a
							// two-way subscription.
							subscribed.setTo(presence.getFrom());
							ConnectionUtils.getConnection().sendPacket(
									subscribed);

							Presence subscriber = new Presence(
									Presence.Type.subscribe);
							subscriber.setTo(presence.getFrom());
							ConnectionUtils.getConnection().sendPacket(
									subscriber);

							// 验证完毕，移除订阅标记
							ContacterManager.addFlag.remove(presence.getFrom());

						} else {

							// First subscribe from this sender: marked, then delivered to
							// subscriptionPacketListener.
							ContacterManager.addFlag.put(presence.getFrom(),
									presence.getType());
							return true;
						}

					} else if (presence.getType().equals(
							Presence.Type.unsubscribe)) {

						// Only senders present in contacters have their roster entry removed and a
						// refusal toast shown.
						if (mApplication.contacters
								.containsKey(presence.getFrom())) {

							try {

								Roster roast = ConnectionUtils.getConnection()
										.getRoster();
								RosterEntry rosterEntry = roast.getEntry(presence.getFrom());
								roast.removeEntry(rosterEntry);

								// Toast has to run on a looper thread, so it is posted to the main
								// looper rather than shown from the connection's packet handling.
								Handler mHandler = new Handler(
										Looper.getMainLooper());

								mHandler.post(new Runnable() {

									@Override
									public void run() {

										String fromName = presence
												.getFrom()
												.replace(
														"@203.0.113.10",
														"").replace("$", "@");
										Toast.makeText(
												getApplicationContext(),
												new StringBuilder().append(
														fromName)
														.append(" 拒绝了你的添加好友请求！")
														.toString(),
												Toast.LENGTH_SHORT).show();

									}
								});

							} catch (XMPPException e) {
								e.printStackTrace();
							}
						}

						// Unsubscribe presences are handled here and never delivered.
						return false;
					}
				}
				return false;
			}
		};

		ConnectionUtils.getConnection().addPacketListener(
				subscriptionPacketListener, filter);
	}

	/**
	 * 收到好友请求，更新会话消息
	 * 
	 * @param user
	 */
	private void updateConversation(User user) {

		// A request is recorded twice: as an add-friends row keyed by the sender without suffix,
		// and in one system-message conversation whose key is the localized sysmsg string, so all
		// requests share that single conversation row.
		String StrAskFriend = getString(R.string.ask_for_friend);
		String StrSysMsg = getString(R.string.sysmsg);

		ContentValues values = new ContentValues();
		values.put("otheremail", user.getJID().replace(
				"@203.0.113.10", ""));
		values.put("name", user.getUserName());
		values.put("photo", Base64.decode(user.getAvatar(), Base64.DEFAULT));
		values.put("message", "Ta " + StrAskFriend);
		values.put("flag", Integer.valueOf(1));
		mCalendar.setTimeInMillis(System.currentTimeMillis());
		String date = DateFormat.format("yyyy-MM-dd kk:mm:ss",
				mCalendar).toString();
		values.put("date", date);

		Cursor addFriendsCursor = baseHelper.queryAddFriends(new String[] { user
				.getJID().replace("@203.0.113.10", "") });
		// Insert for a first request from this sender, otherwise overwrite the same row with the
		// new message and date.
		if (addFriendsCursor == null || addFriendsCursor.getCount() <= 0) {
			baseHelper.insertAddFriends(values);
		} else {
			baseHelper.updateAddFriends(
					values,
					new String[] { user.getJID().replace(
							"@203.0.113.10", "") });
		}
		addFriendsCursor.close();

		Cursor cursor = baseHelper.queryConversation(new String[] { StrSysMsg });

		// A new system conversation takes the name of the first requester and the 'addFriend'
		// flag; later requests only move its date.
		if (cursor == null || cursor.getCount() == 0) {
			ContentValues conversationValues = new ContentValues();
			conversationValues.put("otheremail", StrSysMsg);
			conversationValues.put("name", user.getUserName());
			conversationValues.put("photo", "");
			conversationValues.put("flag", "addFriend");
			conversationValues.put("date", date);
			baseHelper.insertConversation(conversationValues);
		} else {
			ContentValues conversationValues = new ContentValues();
			conversationValues.put("date", date);
			baseHelper.updateConversation(conversationValues, new String[] { StrSysMsg });
		}
		cursor.close();

		Intent intent = new Intent();
		intent.setAction("coway.subscribe");
		intent.setPackage(getPackageName());
		intent.putExtra("coway.subscribe.from", user.getUserName());
		sendBroadcast(intent);

		onVibrator();
		// 系统提醒音
		playMedia(R.raw.system);

		Toast.makeText(getApplicationContext(),
				new StringBuilder().append(user.getUserName()).append(" ")
						.append(StrAskFriend).append("！").toString(),
				Toast.LENGTH_SHORT).show();

	}

	@Override
	public void onDestroy() {
		// Listeners are removed and the pool and chat list cleared; chatThreads and chatsNumbers
		// are left as they are until the next onCreate replaces them.
		ConnectionUtils.getConnection().removePacketListener(
				subscriptionPacketListener);
		chatManager.removeChatListener(chatListener);
		if (roster != null) {
			roster.removeRosterListener(rosterListener);
		}

		if (MChatsManager.message_pool != null) {
			MChatsManager.message_pool.clear();
		}
		if (MChatsManager.chatsList != null) {
			MChatsManager.chatsList.clear();
		}

		if (baseHelper != null) {
			baseHelper.close();
		}
		// The manager may not exist yet if no notification was ever shown in this run.
		if (null == notificationManager) {
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		}
		notificationManager.cancel(NOTIFICATIONID);
		// 取消另一个通知
		notificationManager.cancel(1);
		super.onDestroy();
	}

	/**
	 * Starts an AsyncHandle with the parameter name 'jid', the flag and the name getAMyFriendInfo,
	 * and hands it the JID as its argument.
	 */
	public void getUserInfo(String JID, int flag) {

		AsyncHandle asyncHandle = new AsyncHandle(this,
				new String[] { "jid" }, flag,
				"getAMyFriendInfo");

		asyncHandle.execute(JID);
	}

	/**
	 * Expects a JSON object with a 'jid' field; ContacterManager.getUser builds the User from the
	 * same object.
	 */
	public void transJSONObjectToUser(String result, int flag) {
		User user = null;
		// If parsing fails, JID stays "" and user stays null. The add and request branches then do
		// nothing, and the update branch sends a broadcast with no user.
		String JID = "";
		try {
			JSONObject jObject = new JSONObject(result);
			JID = jObject.getString("jid");
			user = ContacterManager.getUser(jObject);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		switch (flag) {
		// 添加好友
		case 15003:
			if (user != null) {
				// put overwrites any existing entry, so fetching the same JID again replaces the
				// stored User.
				mApplication.contacters.put(JID, user);
				Intent intent = new Intent();
				intent.setAction("coway.roster.added");
				intent.setPackage(getPackageName());
				intent.putExtra("coway_user", user);
				sendBroadcast(intent);
			}
			break;

		// 更新好友
		case 15002:
			Intent intent = new Intent();
			intent.setAction("coway.roster.updated");
			intent.setPackage(getPackageName());

			// Only JIDs already in contacters are replaced; the broadcast carries the old User and
			// the map gets the newly parsed one.
			if (mApplication.contacters.get(JID) != null) {

				intent.putExtra("coway_user",
						mApplication.contacters.get(JID));
				mApplication.contacters.remove(JID);
				mApplication.contacters.put(JID, user);
			}

			sendBroadcast(intent);
			break;

		// 好友请求
		case 15004:

			if (user != null) {
				updateConversation(user);
			}
			break;

		default:

			break;
		}
	}

	/**
	 * 显示通知 并更新通知界面
	 * 
	 * @param message
	 */
	private void showNotification(Message message) {

		// Bare account name of the sender, also used as the ChatActivity key and as the title when
		// no contact is known.
		String from = message.getFrom().split("/")[0]
				.replace("@203.0.113.10", "");
		Intent intentChat = null;

		User user = mApplication.contacters.get(from
				+ "@203.0.113.10");
		intentChat = new Intent(getBaseContext(), ChatActivity.class);

		intentChat.putExtra("email", email);
		intentChat.putExtra("otheremail", from);
		byte[] iconByte = null;

		if (user != null) {

			from = user.getUserName();
			iconByte = Base64.decode(user.getAvatar(), Base64.DEFAULT);

		}
		intentChat.putExtra("name", from);
		intentChat.putExtra("iconByte", iconByte);

		if (null == notificationManager) {
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		}
		String strNewMsg = getString(R.string.have_new_msg);
		final Notification notification = new Notification(
				R.drawable.add_emotion_icon, strNewMsg,
				System.currentTimeMillis());

		// The notification removes itself once tapped.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
		// whose extras are replaced, so a tap opens the chat of the latest sender.
		PendingIntent pendingIntent = PendingIntent.getActivity(
				getBaseContext(), 0, intentChat, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(getBaseContext(), from,
				message.getBody(), pendingIntent);
		// Cancelling before notifying with the same id leaves only the newest message shown.
		notificationManager.cancel(NOTIFICATIONID);
		notificationManager.notify(NOTIFICATIONID, notification);
	}

	/**
	 * 播放音频
	 * 
	 * @param rawId
	 */
	private void playMedia(int rawId) {
		// Each call creates its own player and releases it when playback completes, so sounds from
		// messages arriving close together can overlap.
		if (shared.getSoundRemind()) {
			MediaPlayer mMediaPlayer = MediaPlayer.create(this, rawId);
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			mMediaPlayer.start();
		}
	}

	/**
	 * 震动
	 */
	private void onVibrator() {
		if (shared.getVibrateRemind()) {
			Vibrator mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			// Android reads this pattern as wait 100 ms, vibrate 10 ms, pause 100 ms, vibrate 1000
			// ms; -1 plays it once without repeating.
			mVibrator.vibrate(new long[] { 100, 10, 100, 1000 }, -1);
		}
	}
}
