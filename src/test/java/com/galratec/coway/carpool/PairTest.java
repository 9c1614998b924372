/*
 * Covers the request, agree, confirm and pair exchange over XMPP between the device and a second
 * account whose Phone is online and records the carpool commands sent to it. Each test drives the
 * device's screens and dialogs while playing the other side by hand with send and next, in the
 * order the app expects: the request with a phone number, "yes", "yes-yes", then the pair code.
 * onlineNear sets up a passenger on its map with a driver's offer posted close by, reusing
 * GoOnlineTest's demand and coordinates. The @After method ends both sessions so later tests find
 * no leftover connection.
 */
package com.galratec.coway.carpool;

import static com.galratec.coway.TestSupport.post;
import static com.galratec.coway.TestSupport.text;
import static com.galratec.coway.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.galratec.coway.MainApplication;
import com.galratec.coway.R;
import com.galratec.coway.TestSupport;
import com.galratec.coway.asmack.commom.ConnectionUtils;
import com.galratec.coway.ui.carpoolingInstant.MainMapActivity;

/** Job 2: ask, answer and pair, between this phone and another account's phone. */
@RunWith(RobolectricTestRunner.class)
public class PairTest {
	/**
	 * Set inside each test, so close cleans up whatever was made even when a test fails part way.
	 */
	private Device device;
	private Phone other;

	@After
	public void close() throws Exception {
		if (other != null) {
			other.close();
		}
		if (device != null) {
			device.close();
		}
	}

	/** This phone, a passenger's, online on its map with the other phone's driver near. */
	private MainMapActivity onlineNear(String name, String phoneNum, String driver, String driverPhone) throws Exception {
		device = new Device(name, phoneNum, 0, false);
		// Online before anything is sent, so its listener is in place when the device's first
		// command arrives.
		other = new Phone(driver, driverPhone, 3).online();
		post("getIndividualCarpooling", GoOnlineTest.demand(other, 1, 39.9160, 116.4050, 39.9900, 116.3100, "中关村"));
		MainMapActivity map = device.openMap();
		Device.fix(39.9150, 116.4040);
		Device.goOnline(map, 39.9905, 116.3105, 1);
		return map;
	}

	/** The passenger calls the driver from his marker; the driver agrees; the passenger confirms and sends the pair code. */
	@Test
	public void passengerAsksTheDriverNearAndPairs() throws Exception {
		MainMapActivity map = onlineNear("Alice", "13800000001", "Bob", "13900000002");

		// The phone button in the details panel starts a call and also sends the request over
		// chat.
		map.findViewById(R.id.next_gray).performClick();
		map.detailInfo.findViewById(R.id.phone).performClick();
		Intent call = shadowOf(map).getNextStartedActivity();
		// The ACTION_CALL intent is only recorded by Robolectric; its data is "tel:" followed by
		// the driver's number.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13900000002", call.getDataString());
		// The request is the passenger's name directly followed by "tel:" and the passenger's
		// number.
		assertEquals("Alicetel:13800000001", other.next(device.account.email));

		other.send(device.account.email, "Bob"); // no phone number: the open map takes it for no request
		other.send(device.account.email, "coway.carpool.yes");
		// The "yes" arrives through the XMPP connection, so the test waits until the confirmation
		// dialog is shown.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Bob 同意与您拼车，请确认", ShadowToast.getTextOfLatestToast());
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("Bob 同意了您的拼车请求，是否确认拼车？", text(confirm.getWindow().getDecorView(), R.id.text));
		confirm.findViewById(R.id.ride_caller_confirm_yes_id).performClick();

		// two chats, so the two may come in either order
		String code = other.next(device.account.email) + " " + other.next(device.account.email);
		assertTrue(code, code.contains("coway.carpool.yes-yes"));
		// Keeps the five digits after pair_code wherever it stands: "coway.carpool.yes-yes
		// coway.carpool.pair_code01234" gives "01234". Without a match the string stays as it was,
		// and the five-digit check fails.
		code = code.replaceAll(".*coway.carpool.pair_code(\\d{5}).*", "$1");
		assertTrue(code, code.matches("\\d{5}"));
		// The passenger's side lists the same single code and is marked as carpooling.
		assertEquals(1, map.mApplication.codelist.size());
		assertTrue(map.mApplication.isCarpooling);
		View row = Device.codeRow(map, 0);
		assertEquals("Bob", text(row, R.id.name));
		assertEquals(code, text(row, R.id.code));
	}

	/** With the chat down, the call waits for the user's OK: cancelling places none. */
	@Test
	public void withTheChatDownACallIsPlacedOnlyOnOk() throws Exception {
		MainMapActivity map = onlineNear("Cid", "13800000005", "Flo", "13900000006");
		// SERVER_HOST is static and shared, so the old value is kept and put back in finally for
		// later tests.
		String host = MainApplication.SERVER_HOST;
		MainApplication.SERVER_HOST = "127.0.0.254"; // a loopback address where nothing listens
		try {
			// Ends the chat session, so the call cannot be announced over XMPP.
			TestSupport.disconnect(ConnectionUtils.getConnection());
			map.findViewById(R.id.next_gray).performClick();
			map.detailInfo.findViewById(R.id.phone).performClick();
			// Cancelling the dialog must start nothing; getNextStartedActivity is null when no
			// activity was started.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			Device.idle();
			assertNull(shadowOf(map).getNextStartedActivity());
			map.detailInfo.findViewById(R.id.phone).performClick();
			// Only the positive button starts the call, to the driver's number.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Device.idle();
			assertEquals("tel:13900000006", shadowOf(map).getNextStartedActivity().getDataString());
		} finally {
			MainApplication.SERVER_HOST = host;
		}
	}

	/**
	 * The map is closed when a passenger's request reaches the driver: the carpool service opens it; the
	 * passenger's call rings, the driver agrees and then receives the pair code.
	 */
	@Test
	public void driverAnswersARequestThatOpensTheMap() throws Exception {
		// A driver with two seats who switches role on the home screen; the map is not opened
		// here.
		device = new Device("Dan", "13800000003", 2, true);
		// The passenger account has no car.
		other = new Phone("Eve", "13900000004", 0).online();

		// a request without the phone number opens nothing; the next, with it, does
		other.send(device.account.email, "Eve");
		other.send(device.account.email, "Evetel:13900000004");
		// The carpool service starts the map through the application context, so the intent is
		// looked for on the application's shadow; peek leaves it in place for the get below.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainMapActivity.class.getName(), opened.getComponent().getClassName());
		MainMapActivity map = device.open(MainMapActivity.class, opened);
		// The toast shows the caller's email with "$" turned back into "@".
		assertEquals(other.email.replace("$", "@") + " 想与您拼车，请留意来电", ShadowToast.getTextOfLatestToast());

		Device.ring("13900000004");
		device.leaveAndReturn(map);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("是否同意与 Eve 拼车？", text(confirm.getWindow().getDecorView(), R.id.text));
		confirm.findViewById(R.id.ride_caller_confirm_yes_id).performClick();
		// Agreeing sends "coway.carpool.yes" to the passenger.
		assertEquals("coway.carpool.yes", other.next(device.account.email));
		// The open pop-up marks the wait for the passenger's confirmation.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing()); // waiting for Eve

		other.send(device.account.email, "coway.carpool.yes-yes");
		other.send(device.account.email, "coway.carpool.pair_code04321");
		// Both conditions must hold: the code is listed and the success toast has appeared.
		waitFor(() -> map.mApplication.codelist.size() == 1
				&& "拼车成功！乘客上车时请核对配对码".equals(ShadowToast.getTextOfLatestToast()));
		// The waiting pop-up is closed once the pair code has come in.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		assertTrue(map.findViewById(R.id.codeBtn).isShown());
		View row = Device.codeRow(map, 0);
		assertEquals("Eve", text(row, R.id.name));
		assertEquals("04321", text(row, R.id.code));
	}
}
