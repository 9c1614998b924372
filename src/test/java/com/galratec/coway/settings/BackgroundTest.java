/*
 * Tests what happens outside any screen. When both mobile and wifi are disconnected,
 * BackgroundService's connectivity receiver starts a prompt whose OK opens the system settings.
 * When a screen stops while the process importance is not foreground, notification 1 is posted and
 * carries an intent back to that screen. setImportance fakes the importance through the
 * ActivityManager shadow; toTheBackground sets it before pause and stop, so it is in place when
 * the screen stops.
 */
package com.galratec.coway.settings;

import static com.galratec.coway.TestSupport.newEmail;
import static com.galratec.coway.TestSupport.post;
import static com.galratec.coway.TestSupport.register;
import static com.galratec.coway.TestSupport.started;
import static com.galratec.coway.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.galratec.coway.CowayActivity;
import com.galratec.coway.NetWorkDialog;
import com.galratec.coway.R;
import com.galratec.coway.comm.BackgroundService;
import com.galratec.coway.ui.settings.RemindMeanActivity;
import com.galratec.coway.ui.settings.SettingsActivity;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** What runs behind the screens: the network-loss prompt of BackgroundService and the "running in the background" notification. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void losingTheNetworkOpensThePromptWhoseOkOpensTheSystemSettings() {
		// Creating the service is what registers the connectivity receiver.
		Robolectric.buildService(BackgroundService.class).create();
		ConnectivityManager conn = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both network types are set disconnected, so no network is reported.
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			shadowOf(conn).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The broadcast is delivered only when the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();

		Intent prompt = shadowOf(app).getNextStartedActivity();
		assertEquals(NetWorkDialog.class.getName(), prompt.getComponent().getClassName());
		// The prompt is started from outside an activity, so it carries FLAG_ACTIVITY_NEW_TASK.
		assertTrue((prompt.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		NetWorkDialog screen = Robolectric.buildActivity(NetWorkDialog.class, prompt).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.is_connect_wireless), shadowOf(dialog).getMessage().toString());
		// OK opens the system settings and finishes the prompt screen.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void goingToTheBackgroundShowsANotificationThatBringsTheScreenBackAndReturnClearsIt() {
		Intent intent = new Intent(app, SettingsActivity.class).putExtra("email", "bg@example.com");
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent back = toTheBackground(settings);
		assertEquals(SettingsActivity.class.getName(), back.getComponent().getClassName());
		// SINGLE_TOP lets the notification reuse the settings screen when it is still on top.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
		// 点通知回到的设置界面还是这个帐号的：提醒方式照常打开
		SettingsActivity tapped = Robolectric.buildActivity(SettingsActivity.class, back).setup().get();
		tapped.findViewById(R.id.btnRemindMean).performClick();
		assertEquals("bg@example.com", started(tapped, RemindMeanActivity.class).get().getIntent().getStringExtra("email"));

		// Foreground importance must be set before the restart, so returning cancels notification
		// 1.
		setImportance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		settings.restart().start().resume();
		assertNull(shadowOf(notifications).getNotification(1));
		assertEquals(app.getString(R.string.setting),
				((TextView) settings.get().findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void theNotificationBringsTheMainScreenBackWithItsUserAndNotice() throws Exception {
		String email = register(newEmail("bg"), "后台", 0, "13800000000");
		// The userInfor answer is passed on unchanged as the "info" extra, as the login would pass
		// it.
		String info = post("userInfor", new JSONObject().put("email", email));
		Intent intent = new Intent(app, CowayActivity.class).putExtra("email", email).putExtra("info", info);
		// The main screen rebuilt from the notification's intent must keep the user name and the
		// notice from info.
		CowayActivity main = Robolectric.buildActivity(CowayActivity.class,
				toTheBackground(Robolectric.buildActivity(CowayActivity.class, intent).setup())).setup().get();
		assertEquals("后台", main.userName);
		assertEquals(new JSONObject(info).getString("notice"), text(main, R.id.tip));
	}

	/** Sends the screen to the background and gives the intent its notification carries. */
	private Intent toTheBackground(ActivityController<?> screen) {
		// CACHED importance means the app is not in front when the screen stops.
		setImportance(RunningAppProcessInfo.IMPORTANCE_CACHED);
		screen.pause().stop();
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(1);
		assertNotNull(notification);
		// getSavedIntent returns the intent wrapped in the notification's PendingIntent.
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	private void setImportance(int importance) {
		// A single process entry named after the package, so the app's own importance is what the
		// code finds.
		RunningAppProcessInfo process = new RunningAppProcessInfo();
		process.processName = app.getPackageName();
		process.importance = importance;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(process));
	}
}
