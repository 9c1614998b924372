/*
 * Drives the app under Robolectric as one signed-in phone. The constructor registers an account,
 * logs it in, starts the two services and opens the home screen. Every screen opened later through
 * open is kept in screens, so leaveAndReturn, turn and close can find its controller by identity;
 * services are kept the same way for close. The static helpers feed the app simulated GPS fixes,
 * call states, map taps and menu clicks, and most end by running the main looper so posted work is
 * done before the test checks it. close must run after each test, since it ends the XMPP session
 * and resets the map screen's static pop-up fields.
 */
package com.galratec.coway.carpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import com.baidu.mapapi.GeoPoint;
import com.galratec.coway.CowayActivity;
import com.galratec.coway.MainApplication;
import com.galratec.coway.R;
import com.galratec.coway.TestSupport;
import com.galratec.coway.asmack.commom.ConnectionUtils;
import com.galratec.coway.asmack.service.ContactService;
import com.galratec.coway.comm.BackgroundService;
import com.galratec.coway.ui.carpoolingInstant.MainMapActivity;

/**
 * This phone, with the app on it: an account of its own, signed in as the login screen leaves it (XMPP session,
 * the two services PrepareDateActivity starts, the home screen with the backend's user information), and the
 * instant-carpooling map reached from the home page's button.
 */
final class Device {
	/**
	 * The backend account behind this phone; its email keys every request and extra, and close
	 * closes it.
	 */
	final Phone account;
	/**
	 * Controllers in the order their screens opened; close walks the list backwards so the latest
	 * screens are destroyed first.
	 */
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
	private final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();
	private CowayActivity home;

	/** Registers, logs in and opens the home screen; a driver has a car with that many seats and switches role. */
	Device(String name, String phoneNum, int seats, boolean driver) throws Exception {
		account = new Phone(name, phoneNum, seats);
		TestSupport.disconnect(ConnectionUtils.getConnection()); // no session left from an earlier test
		TestSupport.logIn(account.email);
		Context app = RuntimeEnvironment.getApplication();
		((MainApplication) app).email = account.email; // as ALoginActivity.doLoginSuccess leaves it
		// Both services are started with startCommand(0, 1), that is flags 0 and start id 1,
		// before the home screen opens; ContactService gets the account's email as an extra.
		services.add(Robolectric.buildService(ContactService.class, new Intent(app, ContactService.class)
				.putExtra("email", account.email)).create().startCommand(0, 1));
		services.add(Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1));
		// The "info" extra is the backend's raw response to userInfor for this email, fetched
		// synchronously through TestSupport.post.
		Intent intent = new Intent(app, CowayActivity.class).putExtra("email", account.email)
				.putExtra("info", TestSupport.post("userInfor", new JSONObject().put("email", account.email)));
		home = open(CowayActivity.class, intent);
		// One click on change_role switches to the driver's role; the Phone built above has a car
		// only when seats > 0.
		if (driver) {
			home.findViewById(R.id.change_role).performClick();
		}
		// Runs the main-thread work queued by screen setup and the click, so the constructor
		// returns with the home screen settled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The home page's carpooling button and the screen it starts. */
	MainMapActivity openMap() {
		home.findViewById(R.id.carpooling_instant).performClick();
		// Robolectric only records the started intent and does not run it, so the map is built
		// from it by hand; getNextStartedActivity also consumes it.
		Intent started = shadowOf(home).getNextStartedActivity();
		return open(MainMapActivity.class, started);
	}

	/** A screen another part of the app started with this intent (the carpool service opens the map this way). */
	<T extends Activity> T open(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start, resume and becomes visible; the
		// controller is kept so later lifecycle steps can reach this instance.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		screens.add(controller);
		return controller.get();
	}

	/** The user leaves the screen for a while (a phone call) and comes back to it. */
	void leaveAndReturn(Activity screen) {
		// Matches by identity, not by class; a screen that was never opened here is passed over
		// silently.
		for (ActivityController<? extends Activity> c : screens) {
			if (c.get() == screen) {
				c.pause().stop().restart().start().resume();
			}
		}
		// Lets the work posted by the resume run before the caller looks at the screen.
		idle();
	}

	/** The screen is made anew, as when the phone is turned; the new one comes back. */
	@SuppressWarnings("unchecked")
	<T extends Activity> T turn(T screen) {
		for (ActivityController<? extends Activity> c : screens) {
			if (c.get() == screen) {
				// recreate replaces the activity inside the same controller, so c.get() now
				// returns the new instance and the list needs no new entry.
				c.recreate();
				idle();
				return (T) c.get();
			}
		}
		// Unlike leaveAndReturn, an unknown screen fails the test.
		throw new AssertionError("not open: " + screen);
	}

	/**
	 * The other phone asks this user to carpool and calls; the call rings, this user agrees when back on the map,
	 * and the other phone confirms and sends its pair code.
	 */
	void pairOnRequest(MainMapActivity map, Phone caller, String code) throws Exception {
		// The request is the caller's name directly followed by "tel:" and the number: a caller
		// named X with number N sends "Xtel:N".
		caller.send(account.email, caller.name + "tel:" + caller.phoneNum);
		// Waits until the app has recorded the caller in carpoolName, so the ring below matches a
		// known request.
		TestSupport.waitFor(() -> map.mApplication.carpoolName.containsKey(caller.email));
		// Ring, then leave and come back; the confirmation dialog is expected only after the
		// return.
		ring(caller.phoneNum);
		leaveAndReturn(map);
		ShadowDialog.getLatestDialog().findViewById(R.id.ride_caller_confirm_yes_id).performClick();
		// The agreement must be the next command from this account; next fails on one from anyone
		// else and gives null after 20 s, which fails the comparison.
		assertEquals("coway.carpool.yes", caller.next(account.email));
		// The confirmation goes first, then the pair code as "coway.carpool.pair_code" directly
		// followed by the digits.
		caller.send(account.email, "coway.carpool.yes-yes");
		caller.send(account.email, "coway.carpool.pair_code" + code);
		// both handled: the code is listed and the wait for the other's confirmation is over
		TestSupport.waitFor(() -> map.mApplication.codelist.size() == 1
				&& !shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
	}

	/** A location fix from the device's GPS. */
	static void fix(double latitude, double longitude) {
		// Acts on the application-wide LocationManager, so it needs no Device instance.
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).simulateLocation(TestSupport.gpsFix(latitude, longitude));
		idle();
	}

	/** The phone rings with a call from that number. */
	static void ring(String number) {
		TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Ringing and then idle at once, a call that ends unanswered; the number goes only with
		// the ringing state. Nothing is idled here, and pairOnRequest follows with leaveAndReturn,
		// which does idle.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
	}

	/** A tap on the map at that place (degrees). */
	static void tapMap(MainMapActivity map, double latitude, double longitude) {
		// Degrees become microdegrees, the unit GeoPoint takes, with the int cast truncating
		// (39.915 gives about 39915000); with a null Point, toPixels supplies its own.
		Point at = map.mMapView.getProjection().toPixels(new GeoPoint((int) (latitude * 1e6), (int) (longitude * 1e6)), null);
		TestSupport.tap(map.mMapView, at.x, at.y);
		idle();
	}

	/**
	 * Publishes this user's demand from the map's menu: the destination picked by a tap on the map and named
	 * as the address found for it, and the number of persons (or seats) set with the plus button.
	 */
	static void goOnline(MainMapActivity map, double destLatitude, double destLongitude, int persons) {
		menu(map, R.id.select_route);
		Dialog request = ShadowDialog.getLatestDialog();
		// The destination button must leave the picking bar linear1 shown, which is checked before
		// the tap.
		request.findViewById(R.id.image_selectDes).performClick();
		assertTrue(map.findViewById(R.id.linear1).isShown());
		tapMap(map, destLatitude, destLongitude);
		// select_it confirms the tapped place and brings up an AlertDialog naming it; the positive
		// button accepts the address found.
		map.findViewById(R.id.select_it).performClick();
		AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// After naming, the request form is looked up again as the latest dialog.
		request = ShadowDialog.getLatestDialog();
		// The count starts from one, so persons - 1 clicks: 3 gives two clicks, and 0 or 1 gives
		// none.
		for (int i = 1; i < persons; i++) {
			request.findViewById(R.id.customer_plus).performClick();
		}
		request.findViewById(R.id.online).performClick();
		// Publishing completes asynchronously; the wait ends when the application marks isOnLine.
		TestSupport.waitFor(() -> map.mApplication.isOnLine);
	}

	/** One item of the map's menu. */
	static void menu(MainMapActivity map, int item) {
		map.findViewById(R.id.menu).performClick();
		// Reads the latest pop-up from the application's shadow; assertNotNull fails the test if
		// the menu button showed none.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull(popup);
		popup.getContentView().findViewById(item).performClick();
		idle();
	}

	/** The row of the pair-code list shown by the map's code button. */
	static View codeRow(MainMapActivity map, int position) {
		map.findViewById(R.id.codeBtn).performClick();
		// Reads the row straight from the adapter; a null convertView and parent make getView
		// build a fresh row for that position.
		return map.codeAdapter.getView(position, null, null);
	}

	/**
	 * Runs the tasks the main looper has due now.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Closes the screens and services and leaves the app, so the next test starts clean. */
	void close() throws Exception {
		// Latest first; screens already destroyed, for example by turn's recreate, are skipped.
		for (int i = screens.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = screens.get(i);
			if (!c.get().isDestroyed()) {
				c.pause().stop().destroy();
			}
		}
		for (ServiceController<?> s : services) {
			s.destroy();
		}
		// Posts exitSystem for the account and ends its session if it ever went online.
		account.close();
		TestSupport.disconnect(ConnectionUtils.getConnection());
		// a trip left running keeps its pop-ups in these; a new process of the app starts without them
		MainMapActivity.dataView = null;
		MainMapActivity.carryDataPopup = null;
		MainMapActivity.urgencyPopup = null;
	}

}
