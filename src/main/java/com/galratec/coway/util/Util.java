/*
 * Static helpers for an Android carpool client: text-input filters that judge the text an edit
 * would produce, a notification shown while the app runs in the background, a foreground check, an
 * emergency-help routine and end-of-carpool bookkeeping. The emergency path reads enabled channels
 * and contacts from SharedPreferenceUtils into two maps, then tries SMS, chat messages over the
 * XMPP connection and a phone call, in that order, showing a toast for each channel that is off or
 * has no contact. CarryEnd changes the shared lists on MainApplication, writes history through
 * insertHistory, and once no partner is left it clears MainMapActivity's static popups and opens
 * CarpoolDialog. Util itself keeps no state.
 */
package com.galratec.coway.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.Toast;

import com.galratec.coway.MainApplication;
import com.galratec.coway.R;
import com.galratec.coway.asmack.commom.ConnectionUtils;
import com.galratec.coway.comm.AsyncHandle;
import com.galratec.coway.ui.carpoolingInstant.CarpoolDialog;
import com.galratec.coway.ui.carpoolingInstant.MainMapActivity;
import com.galratec.coway.ui.settings.SharedPreferenceUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

public class Util {

	/**
	 * 处理一些不合法的字符输入
	 * 
	 * @param parter
	 *            传入要匹配的正则表达示，比如反向匹配正则表达示"[a-zA-Z0-9\u4E00-\u9FA5]"
	 * @return InputFilter
	 */
	public static InputFilter[] getInputFilter(final String parter) {
		// The filter rebuilds the text the edit would leave: the part of dest before dstart, then
		// the new source, then the part of dest after dend. Returning "" drops the edit and
		// returning null accepts it. For example, with dest "ab" and "c" typed at position 2, the
		// text "abc" is checked.
		InputFilter filter = new InputFilter() {
			// One buffer is kept per filter instance and reused on every call, so it is emptied
			// before each use.
			StringBuffer sb = new StringBuffer();

			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				// StringBuffer.delete clamps its end to the current length, so deleting up to the
				// capacity empties the whole buffer.
				if (sb.capacity() > 0) {
					sb.delete(0, sb.capacity());
				}
				sb.append(dest.toString().subSequence(0, dstart)
						+ source.toString() + dest.subSequence(dend, dest.length()));
				// matches() tests the whole string, so the pattern has to describe all of the
				// text, not just one character.
				if (!sb.toString().matches(parter)) {
					return "";
				} else {
					return null;
				}
			}
		};
		return new InputFilter[] { filter };
	}

	/**
	 * 根据输入字符的最大长度校验输入
	 * 
	 * @param parterLength
	 *            传入字符的最大长度
	 */
	public static InputFilter[] getLengthInputFilter(final int parterLength) {
		InputFilter filter = new InputFilter() {
			String sb;

			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				sb = dest.toString().subSequence(0, dstart)
						+ source.toString()
						+ dest.subSequence(dend, dest.length());
				try {
					// The length is counted in GBK bytes, so a Chinese character counts as two and
					// an ASCII letter as one. An edit is refused once the result reaches
					// parterLength. With parterLength 10, "abcd" plus three Chinese characters is
					// 4 + 6 = 10 bytes and is refused, so at most 9 bytes are kept.
					if (sb.getBytes("GBK").length >= parterLength) {
						return "";
					} else {
						return null;
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return null;
				}
			}
		};
		return new InputFilter[] { filter };
	}

	/**
	 * 系统后台运行，运行结果通过notification提示出来
	 * 
	 */
	public static void backgroudNotification(Context c, MainApplication MA,
			NotificationManager notManager) {
		// The screens that are left out are matched by simple class name, and for them no
		// notification is posted.
		Class<?> screenClass = c.getClass();
		if (!screenClass.getSimpleName().equals("LoginActivity")
				&& !screenClass.getSimpleName().equals("PrepareDateActivity")
				&& !screenClass.getSimpleName().equals("Register")) {
			// Tapping the notification brings back the screen that raised it, with the extras it was started with.
			Intent intent = new Intent(c, screenClass).putExtras(((Activity) c).getIntent())
					.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// A caller-supplied manager is used when given; otherwise the system service is looked
			// up.
			NotificationManager notificationManager = null;
			if (notManager == null) {
				notificationManager = (NotificationManager) c
						.getSystemService(Context.NOTIFICATION_SERVICE);
			} else {
				notificationManager = notManager;
			}
			Notification notification = new Notification(R.drawable.gst_logo,
					"", System.currentTimeMillis());
			// Ongoing and no-clear stop the user from swiping the notification away, while
			// auto-cancel removes it once it is tapped.
			notification.flags |= Notification.FLAG_AUTO_CANCEL
					| Notification.FLAG_ONGOING_EVENT
					| Notification.FLAG_NO_CLEAR;
			PendingIntent contentIntent = PendingIntent.getActivity(c, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			// The title is the current user name, and tapping runs contentIntent.
			notification.setLatestEventInfo(c, MA.userName,
					"coway正在后台运行！", contentIntent);
			// The fixed id 1 means repeated calls replace one notification, and cancel(1) removes
			// it.
			notificationManager.notify(1, notification);
		}
	}

	/**
	 * This is true only when the "com.galratec.coway" process is listed with a non-foreground
	 * importance. It is false when the list is empty or the process is absent.
	 */
	public static boolean isAppOnBackground(Context context) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		if (appProcesses == null || appProcesses.size() <= 0) {
			return false;
		}
		// The first entry whose name matches decides the result, and no later entries are checked.
		for (RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals("com.galratec.coway")) {
				if (appProcess.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * 紧急求助
	 * 
	 * @param c
	 * @param message
	 */
	public static void callUrgency(Context c, String message,
			SharedPreferenceUtils sharedPreferenceUtil) {
		SmsManager smsM = SmsManager.getDefault();
		// All three state keys are always filled, so unboxing the Boolean values below does not
		// meet a missing key.
		HashMap<String, Boolean> state = Util.getUrgencyContactState(sharedPreferenceUtil);
		HashMap<String, String> contacts = Util.getUrgencyContact(sharedPreferenceUtil);
		if (state.get("is_short_message_mean")) {
			String SMS_1 = contacts.get("short_message_contact1");
			String SMS_2 = contacts.get("short_message_contact2");
			if (SMS_1 != null && !"".equals(SMS_1)) {
				sendSMS(SMS_1, smsM, message);
			}
			if (SMS_2 != null && !"".equals(SMS_2)) {
				sendSMS(SMS_2, smsM, message);
			}
			// This toast appears only when neither SMS contact is set. If one is set, that one is
			// texted and nothing is shown.
			if ((SMS_1 == null || "".equals(SMS_1)) && (SMS_2 == null
					|| "".equals(SMS_2))) {
				Toast.makeText(c,
						R.string.doesnot_set_uergent_shormessage_contact,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(c, R.string.doesnot_open_short_message_alarm_mean,
					Toast.LENGTH_LONG).show();
		}

		if (state.get("is_pinyou_mean")) {
			String FRIEND_1 = contacts.get("pinyou_contact1");
			String FRIEND_2 = contacts.get("pinyou_contact2");
			if (FRIEND_1 != null && !"".equals(FRIEND_1)) {
				sendMsgToFriends(FRIEND_1, message);
			}
			if (FRIEND_2 != null && !"".equals(FRIEND_2)) {
				sendMsgToFriends(FRIEND_2, message);
			}
			if ((FRIEND_1 == null || "".equals(FRIEND_1)) && (FRIEND_2 == null
					|| "".equals(FRIEND_2))) {
				Toast.makeText(c, R.string.doesnot_set_uergent_pinyou_contact,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(c, R.string.doesnot_open_pinyou_alarm_mean,
					Toast.LENGTH_LONG).show();
		}

		// The phone call comes last, after the SMS and chat messages have been sent, because it
		// starts the dialler activity.
		if (state.get("is_phone_mean")) {
			String PHONE = contacts.get("phone_contact");
			if (PHONE != null && !"".equals(PHONE)) {
				callPhone(c, PHONE);
			} else {
				Toast.makeText(c, R.string.doesnot_set_uergent_phone_contact,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(c, R.string.doesnot_open_phone_alarm_mean,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The keys put here must match the strings that callUrgency reads. A key that does not match
	 * gives null, which is treated as an unset contact.
	 */
	private static HashMap<String, String> getUrgencyContact(SharedPreferenceUtils sharedPreferenceUtil) {
		String SMS_1 = sharedPreferenceUtil.getShortMessageContact1();
		String SMS_2 = sharedPreferenceUtil.getShortMessageContact2();
		String PHONE = sharedPreferenceUtil.getPhoneContact();
		String PINYOU_1 = sharedPreferenceUtil.getPinyouContact1();
		String PINYOU_2 = sharedPreferenceUtil.getPinyouContact2();

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("short_message_contact1", SMS_1);
		map.put("short_message_contact2", SMS_2);
		map.put("pinyou_contact1", PINYOU_1);
		map.put("pinyou_contact2", PINYOU_2);
		map.put("phone_contact", PHONE);
		return map;
	}

	private static HashMap<String, Boolean> getUrgencyContactState(SharedPreferenceUtils sharedPreferenceUtil) {
		boolean IS_SMS = sharedPreferenceUtil.getShortMessageMean();
		boolean IS_PHONE = sharedPreferenceUtil.getPhoneMean();
		boolean IS_PINYOU = sharedPreferenceUtil.getPinyouMean();

		HashMap<String, Boolean> map = new HashMap<String, Boolean>();
		map.put("is_short_message_mean", IS_SMS);
		map.put("is_phone_mean", IS_PHONE);
		map.put("is_pinyou_mean", IS_PINYOU);
		return map;
	}

	/**
	 * 给指定电话号码发生短信
	 * 
	 * @param phoneNumber
	 * @param smsM
	 * @param message
	 */
	private static void sendSMS(String phoneNumber, SmsManager smsM,
			String message) {
		// A longer text is split by divideMessage and each part is sent as its own message. The
		// null sent and delivery intents mean no result is reported back.
		if (message.length() > 70) {
			ArrayList<String> msgs = smsM.divideMessage(message);
			for (String msg : msgs) {
				smsM.sendTextMessage(phoneNumber, null, msg, null, null);
			}
		} else {
			smsM.sendTextMessage(phoneNumber, null, message, null, null);
		}
	}

	/**
	 * 电话紧急求助
	 * 
	 * @param c
	 * @param phoneNumber
	 */
	private static void callPhone(Context c, String phoneNumber) {
		// ACTION_CALL places the call directly rather than opening the dialler. NEW_TASK lets this
		// start from a context that is not an Activity.
		Intent intent = new Intent();
		intent.setData(Uri.parse("tel:" + phoneNumber));
		intent.setAction(Intent.ACTION_CALL);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		c.startActivity(intent);
	}

	/**
	 * 发送消息到指定好友
	 * 
	 * @param email
	 * @param msgStr
	 */
	private static void sendMsgToFriends(String email, String msgStr) {
		String to = email.replace("@", "$");
		Chat newChat = ConnectionUtils.getConnection().getChatManager()
				.createChat(to + "@203.0.113.10", null);
		String time = ConnectionUtils.getStringTime();
		Message message = new Message();
		// A send timestamp travels as a message property beside the body.
		message.setProperty("immessage.time", time);
		message.setBody(msgStr);
		try {
			// A send failure is only printed, so callUrgency goes on to the next contact and
			// channel.
			newChat.sendMessage(message);
		} catch (XMPPException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 结束拼车状态数据、当所有乘客下车后的动作
	 * 
	 * @param mApplication
	 * @param context
	 * @param carryEndWith
	 */
	public static void CarryEnd(MainApplication mApplication, Context context,
			String carryEndWith) {
		// roleFlag 0 or 2 means passenger and 1 means driver. Any other value keeps the default,
		// passenger.
		boolean isPassenger = true;
		if (mApplication.roleFlag == 0 || mApplication.roleFlag == 2) {
			isPassenger = true;
		} else if (mApplication.roleFlag == 1) {
			isPassenger = false;
		}
		// Only the first entry with the matching email is removed. The break matters because
		// remove(i) shifts later entries down.
		for (int i = 0; i < mApplication.startlist.size(); i++) {
			String carpoolWith = mApplication.startlist.get(i).get("email");
			if (carryEndWith.equals(carpoolWith)) {
				// On this path only a passenger writes history, with the partner recorded as the
				// driver.
				if (isPassenger) {
					insertHistory(mApplication, context, carpoolWith,
							isPassenger);
				}
				mApplication.startlist.remove(i);
				mApplication.carpoolName.remove(carpoolWith);
				break;
			}
		}
		// This check runs even when no entry matched, so a call on an empty list still shows the
		// end dialog.
		if (mApplication.startlist.size() <= 0) {
			// dataView is cleared only when it also has a running timer to stop.
			if (MainMapActivity.dataView != null
					&& MainMapActivity.dataView.myTimer != null) {
				MainMapActivity.dataView.myTimer.stop();
				MainMapActivity.dataView = null;
			}
			if (MainMapActivity.carryDataPopup != null) {
				if (MainMapActivity.carryDataPopup.isShowing()) {
					MainMapActivity.carryDataPopup.dismiss();
				}
				MainMapActivity.carryDataPopup = null;
			}
			if (MainMapActivity.urgencyPopup != null) {
				if (MainMapActivity.urgencyPopup.isShowing()) {
					MainMapActivity.urgencyPopup.dismiss();
				}
				MainMapActivity.urgencyPopup = null;
			}

			// The dialog gets the role and flag 1, and NEW_TASK lets it start from a context that
			// is not an Activity.
			Intent historyIntent = new Intent(context, CarpoolDialog.class);
			historyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			historyIntent.putExtra("role", isPassenger);
			historyIntent.putExtra("flag", 1);
			context.startActivity(historyIntent);
		}
	}

	/**
	 * 插入历史记录
	 * 
	 * @param mApplication
	 * @param context
	 * @param carpoolWith
	 * @param isPassenger
	 */
	public static void insertHistory(MainApplication mApplication,
			Context context, String carpoolWith, boolean isPassenger) {
		String driverEmail = "";
		String passengerEmail = "";
		// The role decides which of the two emails fills the driver slot. For a passenger the
		// partner is the driver, and otherwise the partner is the passenger.
		if (isPassenger) {
			driverEmail = carpoolWith;
			passengerEmail = mApplication.email;
		} else {
			driverEmail = mApplication.email;
			passengerEmail = carpoolWith;
		}

		String[] keys = { "driverEmail", "passengerEmail", "destination" };
		// The request is sent with code 12003 and the remote method name given here.
		AsyncHandle handle = new AsyncHandle(context, keys, 12003,
				"insertACarpoolHistory");
		// The arguments are positional and must follow the order of the names in keys.
		handle.execute(driverEmail, passengerEmail, mApplication.desAddress);
	}
}
