/*
 * Exercises the main screen after a real login: paging between community, home and friends by
 * icons, back and a swipe, switch account and exit, and the role switch on the home page.
 * mainScreen logs in and goes through the wait screen to get the same intent the app uses. page
 * drives the pager's scroll frame by frame before reading which page is shown. Each test ends by
 * destroying the activity and checking that the XMPP session was closed; the @After step also logs
 * out.
 */
package com.galratec.coway.account;

import static com.galratec.coway.TestSupport.logIn;
import static com.galratec.coway.TestSupport.newEmail;
import static com.galratec.coway.TestSupport.post;
import static com.galratec.coway.TestSupport.register;
import static com.galratec.coway.TestSupport.waitFor;
import static com.galratec.coway.account.LoginTest.waitUntilStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.galratec.coway.CowayActivity;
import com.galratec.coway.PrepareDateActivity;
import com.galratec.coway.R;
import com.galratec.coway.asmack.commom.ConnectionUtils;
import com.galratec.coway.asmack.service.ContactService;
import com.galratec.coway.comm.BackgroundService;
import com.galratec.coway.ui.common.MyViewGroup;
import com.galratec.coway.ui.loginRegister.LoginActivity;
import com.galratec.coway.ui.settings.SettingsActivity;
import com.galratec.coway.ui.sociality.CommunityPageView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen: its three pages, back and the home icon, switch account and exit; and switching role on the home page. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * Reuses LoginTest's cleanup, so a test that fails before its own log-out still leaves the
	 * shared connection free.
	 */
	@After
	public void logOut() {
		LoginTest.endSession();
	}

	/** A logged-in XMPP session, then the wait screen's way into the main screen. */
	private static ActivityController<CowayActivity> mainScreen(String node) throws Exception {
		// The session must be authenticated before the wait screen runs, since the wait screen
		// itself does not log in.
		logIn(node);
		// The extra carries the node form of the address, as the login screen passes it.
		Intent prepare = new Intent(RuntimeEnvironment.getApplication(), PrepareDateActivity.class).putExtra("email", node);
		PrepareDateActivity wait = Robolectric.buildActivity(PrepareDateActivity.class, prepare).setup().get();
		// The main screen is built from the intent the wait screen started, so its email, info and
		// cowayId extras are the real ones; the controller is returned so tests can later drive
		// pause, stop and destroy.
		return Robolectric.buildActivity(CowayActivity.class, waitUntilStarted(wait, CowayActivity.class)).setup();
	}

	/** Lets the pages' scroll run frame by frame, as the screen draws it, and names the page shown (0 community, 1 home, 2 friends). */
	private static int page(CowayActivity coway) {
		MyViewGroup pages = (MyViewGroup) coway.findViewById(R.id.viewgroup);
		View screen = coway.getWindow().getDecorView();
		// An off-screen bitmap of the window's size gives draw() a real canvas to render into.
		Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
		// Each frame idles the main looper 16 ms and then draws the window, which is when the
		// pager's scroll moves on; after 100 frames (about 1.6 s) the loop gives up and the
		// assertion below fails instead of hanging.
		for (int frame = 0; frame < 100 && !pages.mScroller.isFinished(); frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			screen.draw(canvas);
		}
		assertTrue(pages.getScrollerIsFinish());
		// Pages are one pager width apart, so the index is scrollX / width: with a width of 480
		// px, a scrollX of 960 gives page 2.
		return pages.getScrollX() / pages.getWidth();
	}

	/** A finger put down over the view, moved 200 px to the left and 20 px up in 100 ms, then lifted. */
	private static void swipeLeft(CowayActivity coway, View over) {
		MyViewGroup pages = (MyViewGroup) coway.findViewById(R.id.viewgroup);
		int[] at = new int[2];
		int[] origin = new int[2];
		over.getLocationInWindow(at);
		pages.getLocationInWindow(origin);
		// Touch coordinates are made relative to the pager, because the events go to it directly,
		// and aimed at the centre of the target view.
		float x = at[0] - origin[0] + over.getWidth() / 2f;
		float y = at[1] - origin[1] + over.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// Going to the pager rather than the button lets the pager decide whether to take the
		// gesture from its child.
		pages.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int step = 1; step <= 5; step++) {
			// Five steps 20 ms apart move x by 40 and y by 4 each; the fifth is the lift, at 200
			// px left and 20 px up, 100 ms after the finger went down.
			pages.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * step,
					step < 5 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x - 40 * step, y - 4 * step, 0));
		}
	}

	private static void choose(int button) {
		// The latest dialog must be showing, so a missing confirmation fails here rather than at a
		// later assertion.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(button).performClick();
		// Idling the main looper runs what the button posts, such as dismissing the dialog and
		// finishing the activity.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pagesBackHomeAndSwitchAccount() throws Exception {
		ActivityController<CowayActivity> controller = mainScreen(register(newEmail("main"), "主页", 0, "13800000000"));
		CowayActivity coway = controller.get();
		View homeIcon = coway.findViewById(R.id.home_icon);
		// The main screen opens on the home page with the home icon selected.
		assertEquals(1, page(coway));
		assertTrue(homeIcon.isSelected());

		coway.findViewById(R.id.sociality).performClick();
		assertEquals(0, page(coway));
		assertFalse(homeIcon.isSelected());
		// Back away from the home page returns to it instead of asking to leave.
		coway.onBackPressed();
		assertEquals(1, page(coway));
		assertTrue(homeIcon.isSelected());

		coway.findViewById(R.id.friends_icon).performClick();
		assertEquals(2, page(coway));
		homeIcon.performClick();
		assertEquals(1, page(coway));
		assertTrue(homeIcon.isSelected());

		// a finger drawn leftward over a button, drifting a little upward, turns the page as well
		swipeLeft(coway, coway.findViewById(R.id.booking));
		assertEquals(2, page(coway));
		homeIcon.performClick();
		assertEquals(1, page(coway));

		// back on the home page asks whether to leave; "switch account" logs out and shows the login screen
		coway.onBackPressed();
		// The neutral button is "switch account"; it finishes the main screen and starts the login
		// screen.
		choose(DialogInterface.BUTTON_NEUTRAL);
		waitFor(coway::isFinishing);
		assertEquals(LoginActivity.class.getName(),
				shadowOf(coway).getNextStartedActivity().getComponent().getClassName());
		// Destroying the activity is what logs out and stops both services, which are popped in
		// the order they stop.
		controller.pause().stop().destroy();
		assertFalse(ConnectionUtils.getConnection().isAuthenticated());
		assertEquals(ContactService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertEquals(BackgroundService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void switchRoleOnTheHomePageThenExit() throws Exception {
		String node = register(newEmail("driver"), "车主", 0, "13800000000");
		// a car in use makes the user a passenger who may switch to driver (roleFlag 2)
		post("addACar", new JSONObject().put("email", node).put("carType", 0).put("carStyle", "轿车")
				.put("plateNumber", "浙A12345").put("carColor", 0).put("maxinumPassenger", 4).put("carRemarks", "")
				.put("useFlag", 1));
		ActivityController<CowayActivity> controller = mainScreen(node);
		CowayActivity coway = controller.get();
		// roleFlag is static on CowayActivity and is also copied into the application; both must
		// agree.
		assertEquals(2, CowayActivity.roleFlag);
		assertEquals(2, coway.mApplication.roleFlag);
		// maxPersonNum comes from the car's maxinumPassenger of 4 posted above.
		assertEquals(4, coway.mApplication.maxPersonNum);
		View changeRole = coway.findViewById(R.id.change_role);
		assertTrue(changeRole.isShown());

		changeRole.performClick();
		// One click changes the role in three places: the activity's static, the application and
		// CommunityPageView's static.
		assertEquals(1, CowayActivity.roleFlag);
		assertEquals(1, coway.mApplication.roleFlag);
		assertEquals(1, CommunityPageView.ROLEFLAG);
		assertFalse(changeRole.isSelected());
		coway.findViewById(R.id.setting).performClick();
		Intent settings = waitUntilStarted(coway, SettingsActivity.class);
		// The settings screen is told the role through its "role" extra, which is false after this
		// switch.
		assertFalse(settings.getBooleanExtra("role", true));

		// online as a driver on the map: switching back asks, then takes the demand offline
		String lonLat = "{\"longitude\":120.15,\"latitude\":30.28}";
		// This post puts a demand online with roleFlag 1 and onlineStatus 1, as the map would;
		// isOnLine is set by hand to match it.
		post("getIndividualCarpooling", new JSONObject(lonLat).put("email", node).put("roleFlag", 1)
				.put("destinationLongitude", 120.2).put("destinationLatitude", 30.3).put("passengerNums", 3)
				.put("cost", 0.0).put("onlineStatus", 1).put("range", 5).put("destinationRange", 5).put("taxi", 0)
				.put("destinationDescribe", "西湖"));
		coway.mApplication.isOnLine = true;
		JSONObject passenger = new JSONObject(lonLat).put("email", "rider$example.com").put("roleFlag", 0).put("range", 5);
		// A passenger query around the same point must list the node before the switch, so its
		// absence afterwards proves the demand went offline.
		assertTrue(post("getNearbyCarpooling", passenger).contains(node));
		changeRole.performClick();
		// While online, switching role first asks for confirmation; the positive button accepts.
		choose(DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, CowayActivity.roleFlag);
		assertEquals(2, coway.mApplication.roleFlag);
		assertTrue(changeRole.isSelected());
		assertFalse(coway.mApplication.isOnLine);
		// The offline request is asynchronous, so the query is polled; checked exceptions are
		// wrapped because the condition may not throw them.
		waitFor(() -> {
			try {
				return !post("getNearbyCarpooling", passenger).contains(node);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});

		// the exit button of the home page leaves without the login screen
		coway.findViewById(R.id.exit).performClick();
		choose(DialogInterface.BUTTON_POSITIVE);
		waitFor(coway::isFinishing);
		// Unlike switch account, exit starts no other screen.
		assertNull(shadowOf(coway).getNextStartedActivity());
		controller.pause().stop().destroy();
		assertFalse(ConnectionUtils.getConnection().isAuthenticated());
	}
}
