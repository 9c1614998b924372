/*
 * Base activity that posts a notification through Util.backgroudNotification when it stops while
 * the app is in the background, and clears notification 1 when it resumes. A subclass sets isExit
 * before a stop it wants exempt, and onStop then clears the flag instead of notifying.
 */
package com.galratec.coway.comm;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.galratec.coway.MainApplication;
import com.galratec.coway.util.Util;

public class BaseBackgroudActivity extends Activity {
	public boolean isExit = false;
	public MainApplication mApplication;
	private NotificationManager notificationManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApplication = (MainApplication) getApplication();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The manager is fetched only in onStop, so nothing is cancelled before the first
		// background stop.
		if (notificationManager != null) {
			notificationManager.cancel(1);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(isExit){
			isExit =!isExit;
		}else{
			if(Util.isAppOnBackground(this)){
				notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				Util.backgroudNotification(this,mApplication,notificationManager);
			}
		}
	}
}
