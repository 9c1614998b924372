/*
 * Started background service that registers two receivers in onCreate and removes them in
 * onDestroy. One watches connectivity changes and opens the NetWorkDialog activity when neither
 * mobile data nor Wi-Fi is connected. The other takes carpool chat messages from the app's
 * broadcast. It ends a trip on the end command, and when the user has room it opens
 * MainMapActivity with the sender's details, checking capacity against the shared lists and
 * counters in MainApplication.
 */
package com.galratec.coway.comm;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;

import com.galratec.coway.MainApplication;
import com.galratec.coway.NetWorkDialog;
import com.galratec.coway.asmack.model.IMMessage;
import com.galratec.coway.ui.carpoolingInstant.MainMapActivity;
import com.galratec.coway.util.Util;

public class BackgroundService extends Service {

	private MainApplication mApplication;
	private MyBroadcastReceive myBroadcast;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mApplication = (MainApplication)getApplication();
		registerReceiver();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
	
	/** 注册网络监听和拼车消息广播 */
	private void registerReceiver(){
		myBroadcast = new MyBroadcastReceive();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(myBroadcast, filter);
		
		IntentFilter carpoolfilter = new IntentFilter();
		carpoolfilter.addAction("coway.carpoolnewmessage");
		// Only this app's ContactService sends the carpool action, so the receiver is not exported (Android 8.0 on).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			registerReceiver(carpoolBroadcastReceiver, carpoolfilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(carpoolBroadcastReceiver, carpoolfilter);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both receivers were registered in onCreate through registerReceiver(), so each is
		// unregistered once here.
		unregisterReceiver(myBroadcast);
		unregisterReceiver(carpoolBroadcastReceiver);
	}

	class MyBroadcastReceive extends BroadcastReceiver{
		@Override
		public void onReceive(final Context context, Intent intent) {
			ConnectivityManager conn = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobi = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiCm = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// A null NetworkInfo counts as disconnected, so the dialog opens only when both
			// transports are absent or down.
			if((mobi == null || !mobi.isConnected()) && (wifiCm == null || !wifiCm.isConnected())){
				Intent it = new Intent(context, NetWorkDialog.class);
				// NEW_TASK is needed to start an activity from a receiver's context, and
				// SINGLE_TOP keeps repeated broadcasts from stacking copies of the dialog when it
				// is already on top.
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				context.startActivity(it);
			}
		}
	}
	
	/** 广播监听 */
	private BroadcastReceiver carpoolBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("coway.carpoolnewmessage".equals(action)) {
				IMMessage msg = intent.getParcelableExtra("coway.carpoolwith.key");
				// Stripping the marker key leaves just the command text compared below; the sender
				// ID is the JID part before "@".
				String content = msg.getContent().replace("coway.carpoolwith.key", "");
				// 获取发送方ID
				String carpoolFrom = msg.getFromSubJid().split("@")[0];
				/** 拼车指令 */
				if (content.equals("coway.carpool.promisecoway.carpool.yes") 
						|| content.equals("coway.carpool.promisecoway.carpool.no")
						|| content.equals("coway.carpool.promisecoway.carpool.yes-yes")
						|| content.equals("coway.carpool.promisecoway.carpool.yes-no")
						|| content.startsWith("coway.carpool.promisecoway.carpool.pair_code")
						|| content.equals("coway.carpool.promisecoway.carpool.start")
						|| content.equals("coway.carpool.promisecoway.carpool.start-start")
						|| content.equals("coway.carpool.promisecoway.carpool.start-no")
						|| content.equals("coway.carpool.promisecoway.carpool.cancel")
						|| content.equals("coway.carpool.promisecoway.carpool.force_cancel")
						|| content.equals("coway.carpool.promisecoway.carpool.agree")
						|| content.equals("coway.carpool.promisecoway.carpool.refuse")
						) {
					
				} else if (content.equals("coway.carpool.promisecoway.carpool.end")) { // 行程结束(带走结束)
					// The other carpool commands tested above, and the full command below, are
					// matched only so that they do nothing here.
					Util.CarryEnd(mApplication, getApplicationContext(), carpoolFrom);
				} else if (content.equals("coway.carpool.promisecoway.carpool.full")) { // 人已满
					
				} else if (content.contains("tel:") && !MainMapActivity.isCarpool &&
						((mApplication.roleFlag == 0 || mApplication.roleFlag == 2)
								? mApplication.codelist.size() + mApplication.startlist.size() < 1
								: (mApplication.roleFlag != 1
										|| (mApplication.isOnLine ? (mApplication.codelist.size() + mApplication.startlist.size()) < mApplication.personNum : (mApplication.codelist.size() + mApplication.startlist.size()) < mApplication.maxPersonNum
										  )))) {
					// This branch runs only if the content has "tel:", no carpool is active, and
					// there is room. Roles 0 and 2 need codelist and startlist both empty. Role 1
					// compares their combined size with personNum when online and with
					// maxPersonNum when offline, and any other role always passes. For example,
					// role 1 online with personNum 3 and one entry in each list gives 2 < 3, so
					// the map opens. Name and phone come from the unstripped content with the
					// promise prefix removed: the text before "tel:" and the segment right after
					// it.
					String name = msg.getContent().replace("coway.carpool.promise", "").split("tel:")[0];
					String phoneNum = msg.getContent().replace("coway.carpool.promise", "").split("tel:")[1];
					// MainMapActivity receives flag -1 and the sender's ID, name and phone;
					// NEW_TASK is needed because a service has no task of its own.
					Intent mapIntent = new Intent(getApplicationContext(), MainMapActivity.class);
					mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mapIntent.putExtra("flag", -1);
					mapIntent.putExtra("carpoolFrom", carpoolFrom);
					mapIntent.putExtra("carpoolFromName", name);
					mapIntent.putExtra("phoneNum", phoneNum);
					BackgroundService.this.startActivity(mapIntent);
				}
			}
		}
	};
}
