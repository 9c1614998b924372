/*
 * Robolectric tests of how MainMapActivity answers carpool messages in the cases where the
 * exchange must not go on: a full car, a refused or lapsed request, a wrong pair code, and an end
 * before the trip started. A Device is the phone under test and each Phone stands for another
 * user's phone; send delivers a message to the device's account, and next and nothingMore read
 * what the device sent back. The checks look at the application's carpoolName and codelist, at
 * dialogs and toasts, and at started activities. The fields hold every phone and device so the
 * @After method can close them, even after a failed test.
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

import android.app.Dialog;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.galratec.coway.R;
import com.galratec.coway.ui.carpoolingInstant.MainMapActivity;

/** The rules the carpool exchange rests on: a full car, a refused request, a wrong pair code, an end with nobody carried. */
@RunWith(RobolectricTestRunner.class)
public class CarpoolRulesTest {
	private Device device;
	private Phone first;
	private Phone second;

	/**
	 * Runs after every test. It closes only what that test created, phones first and then the
	 * device.
	 */
	@After
	public void close() throws Exception {
		for (Phone p : new Phone[] { first, second }) {
			// Each test leaves the phones it did not use as null.
			if (p != null) {
				p.close();
			}
		}
		if (device != null) {
			device.close();
		}
	}

	/** A driver offering one seat, already paired: another passenger's request is not taken up, nor may he call one. */
	@Test
	public void requestToAFullCar() throws Exception {
		device = new Device("Dan", "13800000003", 3, true);
		first = new Phone("Eve", "13900000004", 0).online();
		second = new Phone("Fay", "13900000005", 0).online();
		// The second passenger's demand is posted to the server before the driver goes online, so
		// it is among the requests the map lists.
		post("getIndividualCarpooling", GoOnlineTest.demand(second, 0, 39.9160, 116.4050, 39.9900, 116.3100, "中关村"));
		MainMapActivity map = device.openMap();
		Device.fix(39.9150, 116.4040);
		Device.goOnline(map, 39.9905, 116.3105, 1);
		// myList holds the one demand found near the driver's route.
		assertEquals(1, map.myList.size());
		// Pairing with the first passenger takes the car's one seat.
		device.pairOnRequest(map, first, "55555");

		// The shown-dialog count is kept so any confirmation raised by the next request would show
		// up as a larger count.
		int dialogs = ShadowDialog.getShownDialogs().size();
		second.send(device.account.email, "Faytel:13900000005");
		// The device sends nothing back right away.
		assertNull(second.nothingMore());
		Device.idle();
		Device.ring("13900000005");
		// These are the same steps that make ask show a confirmation. Here the count stays the
		// same and the caller is not recorded.
		device.leaveAndReturn(map);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertFalse(map.mApplication.carpoolName.containsKey(second.email));

		map.findViewById(R.id.next_gray).performClick();
		map.detailInfo.findViewById(R.id.phone).performClick();
		// Trying to call the listed demand is refused with a toast, and no call activity is
		// started.
		assertEquals("人数已满，不能再约拼车", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(map).getNextStartedActivity());
		assertNull(second.nothingMore());
	}

	/** The driver refuses a request, lets the next one time out, and agrees to a third that the passenger then drops. */
	@Test
	public void refusedRequest() throws Exception {
		device = new Device("Dan", "13800000003", 2, true);
		first = new Phone("Eve", "13900000004", 0).online();
		MainMapActivity map = device.openMap();

		// The first request is refused with the no button, which sends "coway.carpool.no" and
		// forgets the caller.
		Dialog confirm = ask(map, first);
		confirm.findViewById(R.id.ride_caller_confirm_no_id).performClick();
		assertEquals("coway.carpool.no", first.next(device.account.email));
		assertFalse(map.mApplication.carpoolName.containsKey(first.email));

		confirm = ask(map, first);
		// After 62 s without an answer, the device sends the same refusal and closes the dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62));
		assertEquals("coway.carpool.no", first.next(device.account.email));
		assertFalse(confirm.isShowing());

		ask(map, first).findViewById(R.id.ride_caller_confirm_yes_id).performClick();
		assertEquals("coway.carpool.yes", first.next(device.account.email));
		// "yes-no" is the passenger withdrawing after the driver said yes. The caller is then
		// forgotten and no pair code is kept.
		first.send(device.account.email, "coway.carpool.yes-no");
		waitFor(() -> ShadowToast.showedToast("对方没有确认，拼车未成功"));
		assertFalse(map.mApplication.carpoolName.containsKey(first.email));
		assertTrue(map.mApplication.codelist.isEmpty());
	}

	/** A pair code the passenger has no room for is answered "full"; a "full" answer to her own drops her code. */
	@Test
	public void wrongPairCode() throws Exception {
		// false makes this device a passenger, who receives pair codes from drivers.
		device = new Device("Alice", "13800000001", 0, false);
		first = new Phone("Bob", "13900000002", 3).online();
		second = new Phone("Carl", "13900000006", 3).online();
		MainMapActivity map = device.openMap();
		device.pairOnRequest(map, first, "11111");

		second.send(device.account.email, "coway.carpool.pair_code22222");
		// A second driver's code is answered "full" while the first code stays the only entry.
		assertEquals("coway.carpool.full", second.next(device.account.email));
		assertEquals(1, map.mApplication.codelist.size());
		assertEquals("11111", text(Device.codeRow(map, 0), R.id.code));

		first.send(device.account.email, "coway.carpool.full");
		// A "full" answer from the driver she is paired with removes her code and hides the code
		// button.
		waitFor(() -> map.mApplication.codelist.isEmpty());
		assertTrue(ShadowToast.showedToast("Bob 已与其他人拼车成功，取消了与你的约定！"));
		assertFalse(map.findViewById(R.id.codeBtn).isShown());
	}

	/** The driver ends before the trip was started: no trip is recorded and the pairing stays. */
	@Test
	public void endingWhenNobodyWasCarried() throws Exception {
		device = new Device("Alice", "13800000001", 0, false);
		first = new Phone("Bob", "13900000002", 3).online();
		MainMapActivity map = device.openMap();
		device.pairOnRequest(map, first, "77777");

		// "coway.carpool.end" arrives before any start. The toast is shown, but no history is
		// written, and the code and its button remain.
		first.send(device.account.email, "coway.carpool.end");
		waitFor(() -> ShadowToast.showedToast("拼车行程已结束"));
		assertEquals(0, CarryTest.history(device.account, 0).length());
		assertEquals(1, map.mApplication.codelist.size());
		assertTrue(map.findViewById(R.id.codeBtn).isShown());
	}

	/** The other phone asks this driver and calls; back on the map, the confirmation is shown. */
	private Dialog ask(MainMapActivity map, Phone passenger) throws Exception {
		// The request message is the passenger's name, then "tel:", then the phone number, the
		// same form requestToAFullCar sends by hand.
		passenger.send(device.account.email, passenger.name + "tel:" + passenger.phoneNum);
		waitFor(() -> map.mApplication.carpoolName.containsKey(passenger.email));
		// The call is made while the map is left. On return, the confirmation for that caller is
		// expected.
		Device.ring(passenger.phoneNum);
		device.leaveAndReturn(map);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		return confirm;
	}
}
