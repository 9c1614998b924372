/*
 * Robolectric tests of a carpool trip once it has started on MainMapActivity. They cover starting
 * from either side, the trip-data and call-for-help pop-ups, the parking alarm that ends in a call
 * to the emergency contact, turning the screen, ending with the history prompt, and cancelling. As
 * in CarpoolRulesTest, a Device is the phone under test and Phone objects are the other users.
 * tripStarted brings a passenger device to a started trip, and history reads an account's trips
 * from the server; CarpoolRulesTest also uses history. Tests marked with instrumentedPackages let
 * idleFor on the main looper drive the package's two-minute timers.
 */
package com.galratec.coway.carpool;

import static com.galratec.coway.TestSupport.post;
import static com.galratec.coway.TestSupport.text;
import static com.galratec.coway.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.PopupWindow;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.galratec.coway.R;
import com.galratec.coway.ui.carpoolingInstant.CarpoolDialog;
import com.galratec.coway.ui.carpoolingInstant.MainMapActivity;
import com.galratec.coway.ui.history.CarpoolHistoryListActivity;
import com.galratec.coway.ui.settings.SharedPreferenceUtils;

/** Job 3: start, carry and end. */
@RunWith(RobolectricTestRunner.class)
public class CarryTest {
	private Device device;
	private Phone other;
	private Phone second;

	@After
	public void close() throws Exception {
		for (Phone p : new Phone[] { other, second }) {
			if (p != null) {
				p.close();
			}
		}
		if (device != null) {
			device.close();
		}
	}

	/** The paired passenger starts the trip, the driver agrees; the trip is timed and measured; the passenger ends it. */
	@Test
	public void passengerStartsCarriesAndEnds() throws Exception {
		// false makes this device a passenger, and the other phone is the driver.
		device = new Device("Alice", "13800000001", 0, false);
		other = new Phone("Bob", "13900000002", 3).online();
		MainMapActivity map = tripStarted("13579");
		assertTrue(ShadowToast.showedToast("Bob 同意开始拼车，祝您一路平安！"));
		assertTrue(map.findViewById(R.id.after_start).isShown());
		assertFalse(map.findViewById(R.id.codeBtn).isShown());
		// Starting moves the pairing out of codelist, so the code button is hidden.
		assertTrue(map.mApplication.codelist.isEmpty());

		map.findViewById(R.id.data).performClick();
		PopupWindow data = MainMapActivity.carryDataPopup;
		assertTrue(data.isShowing());
		// 3.5 s of looper time shows as 00:00:03, so partial seconds are dropped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertEquals("用时：00:00:03", text(data.getContentView(), R.id.carry_time));
		// Moving from latitude 39.9150 to 39.9240 is 0.009°, about 0.009 × 111.2 ≈ 1.00 km.
		Device.fix(39.9240, 116.4040); // 1 km north
		assertEquals("里程：1.00 公里", text(data.getContentView(), R.id.carry_journey));
		assertTrue(text(data.getContentView(), R.id.carry_location).endsWith("（纬度 39.924000，经度 116.404000）"));
		// The current address is kept here; the saved trip must later carry it as its destination.
		String here = map.desAddress;
		map.findViewById(R.id.urgency).performClick(); // the call-for-help pop-up opens and closes again
		assertTrue(MainMapActivity.urgencyPopup.isShowing());
		MainMapActivity.urgencyPopup.getContentView().findViewById(R.id.cancel).performClick();
		assertFalse(MainMapActivity.urgencyPopup.isShowing());

		// Ending sends "coway.carpool.end", hides the trip views and the data pop-up, and starts
		// CarpoolDialog with flag 1.
		map.findViewById(R.id.end).performClick();
		assertEquals("coway.carpool.end", other.next(device.account.email));
		assertFalse(map.findViewById(R.id.after_start).isShown());
		assertFalse(data.isShowing());
		Intent prompt = shadowOf(map).getNextStartedActivity();
		assertEquals(CarpoolDialog.class.getName(), prompt.getComponent().getClassName());
		assertEquals(1, prompt.getIntExtra("flag", 0));
		device.open(CarpoolDialog.class, prompt);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.idle();
		Intent toHistory = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CarpoolHistoryListActivity.class.getName(), toHistory.getComponent().getClassName());
		assertTrue(toHistory.getBooleanExtra("role", false));

		// The record appears on the server only after the end, so the test waits for it.
		waitFor(() -> history(device.account, 0).length() == 1);
		JSONObject trip = history(device.account, 0).getJSONObject(0);
		assertEquals(other.email, trip.getString("email"));
		assertEquals(here, trip.getString("destination"));
		// one call made (the ring) and one trip started, both counted for the passenger
		JSONObject counts = new JSONObject(post("getAllCreditInfor", new JSONObject().put("email", device.account.email)
				.put("roleFlag", 0))).getJSONObject("detailComplainJson");
		assertEquals(1, counts.getInt("loadTimes"));
		// The delta 0 requires the call count to be exactly 1.0.
		assertEquals(1.0, counts.getDouble("call"), 0);
	}

	/** A started trip that stays in one place too long raises the alarm, which calls the emergency contact in the end. */
	@Test
	@Config(instrumentedPackages = "com.galratec.coway.ui.carpoolingInstant") // its clock is then the test's clock
	public void parkedTooLongRaisesTheAlarm() throws Exception {
		device = new Device("Alice", "13800000001", 0, false);
		other = new Phone("Bob", "13900000002", 3).online();
		SharedPreferenceUtils settings = SharedPreferenceUtils.getIntance(RuntimeEnvironment.getApplication(), device.account.email);
		// With the phone option on and a contact number set, an unanswered alarm ends in a call to
		// that number.
		settings.setPhoneMean(true);
		settings.setPhoneContact("13700000009");
		MainMapActivity map = tripStarted("97531");

		// 121 s of looper time passes the two-minute parking limit while the position stays the
		// same.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121)); // the parking overtime is 2 minutes
		Intent alarm = shadowOf(map).getNextStartedActivity();
		assertEquals(CarpoolDialog.class.getName(), alarm.getComponent().getClassName());
		// The latitude goes as an int in millionths of a degree: 39.9150 × 1,000,000 = 39915000,
		// the last location given to the device.
		assertEquals(39915000, alarm.getIntExtra("Latitude", 0)); // the place to send in the call for help
		assertEquals(map.desAddress, alarm.getStringExtra("desAddress"));
		CarpoolDialog dialog = device.open(CarpoolDialog.class, alarm);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// A second 121 s with the alarm dialog unanswered makes the dialog call the contact and
		// finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121)); // nobody answered the alarm
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13700000009", call.getDataString());
		assertTrue(dialog.isFinishing());
	}

	/**
	 * A driver starts a trip with a second passenger while the first rides on: one parking alarm comes, and it
	 * calls for help once even when its screen is turned.
	 */
	@Test
	@Config(instrumentedPackages = "com.galratec.coway.ui.carpoolingInstant")
	public void secondPassengerStartedRaisesOneAlarmThatCallsOnce() throws Exception {
		device = new Device("Dan", "13800000003", 2, true);
		other = new Phone("Eve", "13900000004", 0).online();
		second = new Phone("Fay", "13900000005", 0).online();
		SharedPreferenceUtils settings = SharedPreferenceUtils.getIntance(RuntimeEnvironment.getApplication(), device.account.email);
		settings.setPhoneMean(true);
		settings.setPhoneContact("13700000009");
		MainMapActivity map = device.openMap();
		Device.fix(39.9150, 116.4040);
		for (Phone passenger : new Phone[] { other, second }) {
			// Both passengers pair with the same code in turn, and each is agreed to from the
			// start request dialog.
			device.pairOnRequest(map, passenger, "24680");
			passenger.send(device.account.email, "coway.carpool.start");
			waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && text(ShadowDialog.getLatestDialog().getWindow()
					.getDecorView(), R.id.text).equals(passenger.name + " 请求开始拼车，是否同意？"));
			ShadowDialog.getLatestDialog().findViewById(R.id.ride_caller_confirm_yes_id).performClick();
			// "coway.carpool.start-start" is the driver's agreement, sent back to the passenger.
			assertEquals("coway.carpool.start-start", passenger.next(device.account.email));
		}
		assertEquals(2, map.mApplication.startlist.size());
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Intents started before the wait are cleared, so only what the timers start is counted.
		app.clearNextStartedActivities();

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121)); // the parking overtime is 2 minutes
		Intent alarm = app.getNextStartedActivity();
		assertEquals(CarpoolDialog.class.getName(), alarm.getComponent().getClassName());
		// Two started trips still raise only one alarm.
		assertNull(app.getNextStartedActivity());
		// The alarm's screen is turned before its own timer runs out.
		device.turn(device.open(CarpoolDialog.class, alarm));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121)); // nobody answered the alarm
		int calls = 0;
		// Every started intent is drained and only the call actions are counted. Exactly one must
		// remain after the turn.
		for (Intent started; (started = app.getNextStartedActivity()) != null;) {
			calls += Intent.ACTION_CALL.equals(started.getAction()) ? 1 : 0;
		}
		assertEquals(1, calls);
	}

	/** The map is turned during a trip: the call-for-help pop-up, whose button sends where the user is, is the new map's. */
	@Test
	public void turnedDuringATripTheCallForHelpIsTheNewMaps() throws Exception {
		device = new Device("Alice", "13800000001", 0, false);
		other = new Phone("Bob", "13900000002", 3).online();
		MainMapActivity map = tripStarted("86420");
		// The pop-up is first opened on the old map, before the turn.
		map.findViewById(R.id.urgency).performClick();

		MainMapActivity turned = device.turn(map);
		turned.findViewById(R.id.urgency).performClick();
		assertTrue(MainMapActivity.urgencyPopup.isShowing());
		// urgencyPopup is static. After the turn it must belong to the new map, not keep the old
		// one's context.
		assertSame(turned, MainMapActivity.urgencyPopup.getContentView().getContext());
	}

	/** The passenger starts from the other phone and ends there: the driver's carpool service closes the trip. */
	@Test
	public void driverAgreesToStartAndIsToldTheTripEnded() throws Exception {
		device = new Device("Dan", "13800000003", 2, true);
		other = new Phone("Eve", "13900000004", 0).online();
		MainMapActivity map = device.openMap();
		Device.fix(39.9150, 116.4040);
		device.pairOnRequest(map, other, "24680");

		other.send(device.account.email, "coway.carpool.start");
		// The start request dialog is matched by its text, so a dialog left from earlier cannot be
		// taken for it.
		waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
				&& text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.text).equals("Eve 请求开始拼车，是否同意？"));
		ShadowDialog.getLatestDialog().findViewById(R.id.ride_caller_confirm_yes_id).performClick();
		assertEquals("coway.carpool.start-start", other.next(device.account.email));
		assertEquals(1, map.mApplication.startlist.size());
		assertTrue(map.findViewById(R.id.after_start).isShown());

		other.send(device.account.email, "coway.carpool.end");
		// An end from the passenger empties startlist on the driver's side, with no press on the
		// driver's end button.
		waitFor(() -> map.mApplication.startlist.isEmpty());
		assertTrue(ShadowToast.showedToast("拼车行程已结束"));
		assertFalse(map.findViewById(R.id.after_start).isShown());
		Intent prompt = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CarpoolDialog.class.getName(), prompt.getComponent().getClassName());
		// The prompt started here carries role false.
		assertFalse(prompt.getBooleanExtra("role", true));
		CarpoolDialog asked = device.open(CarpoolDialog.class, prompt);
		ShadowDialog.getLatestDialog().cancel(); // backed out of the prompt: no empty screen stays
		Device.idle();
		assertTrue(asked.isFinishing());
		// the passenger's phone keeps the record; the driver's writes none
		assertEquals("1", post("getCarpoolHistory", new JSONObject().put("email", device.account.email).put("role", 1)));
	}

	/**
	 * The driver asks to cancel and the passenger refuses, so the driver forces it; later the passenger cancels
	 * a new pairing and the driver agrees.
	 */
	@Test
	public void cancelRefusedThenForcedAndCancelAgreed() throws Exception {
		device = new Device("Alice", "13800000001", 0, false);
		other = new Phone("Bob", "13900000002", 3).online();
		MainMapActivity map = device.openMap();
		Device.fix(39.9150, 116.4040);
		device.pairOnRequest(map, other, "11223");

		other.send(device.account.email, "coway.carpool.cancel");
		waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
				&& text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.text).equals("Bob 请求取消拼车，是否同意？"));
		// Refusing the passenger's cancel request sends "coway.carpool.refuse" and keeps the code.
		ShadowDialog.getLatestDialog().findViewById(R.id.ride_caller_confirm_no_id).performClick();
		assertEquals("coway.carpool.refuse", other.next(device.account.email));
		assertEquals(1, map.mApplication.codelist.size());
		// "coway.carpool.force_cancel" removes the pairing without asking, and isCarpooling goes
		// false.
		other.send(device.account.email, "coway.carpool.force_cancel");
		waitFor(() -> map.mApplication.codelist.isEmpty());
		assertTrue(ShadowToast.showedToast("对方强制取消了拼车"));
		assertFalse(map.findViewById(R.id.codeBtn).isShown());
		assertFalse(map.mApplication.isCarpooling);

		device.pairOnRequest(map, other, "33445");
		// The cancel button in the first code row sends the request; the driver's
		// "coway.carpool.agree" then removes the code.
		Device.codeRow(map, 0).findViewById(R.id.cancel).performClick();
		assertEquals("coway.carpool.cancel", other.next(device.account.email));
		other.send(device.account.email, "coway.carpool.agree");
		waitFor(() -> map.mApplication.codelist.isEmpty());
		assertTrue(ShadowToast.showedToast("拼车已取消"));
		assertFalse(map.findViewById(R.id.codeBtn).isShown());
	}

	/** The map, where this passenger, paired with the other phone by that code, has started the trip from the code list. */
	private MainMapActivity tripStarted(String code) throws Exception {
		MainMapActivity map = device.openMap();
		Device.fix(39.9150, 116.4040);
		// The other phone is a driver, and pairing puts this code in row 0 of codelist.
		device.pairOnRequest(map, other, code);
		Device.codeRow(map, 0).findViewById(R.id.start).performClick();
		assertEquals("coway.carpool.start", other.next(device.account.email));
		other.send(device.account.email, "coway.carpool.start-start");
		// The trip counts as started only once the driver's "start-start" reply has put it in
		// startlist.
		waitFor(() -> map.mApplication.startlist.size() == 1);
		return map;
	}

	/** The history the history screen lists for this account (role 0: as a passenger). */
	static JSONArray history(Phone who, int role) {
		try {
			String answer = post("getCarpoolHistory", new JSONObject().put("email", who.email).put("role", role));
			// A reply of "1" means no trips and is read as an empty array; any other reply is
			// parsed as the list.
			return answer.equals("1") ? new JSONArray() : new JSONArray(answer);
		} catch (Exception e) {
			// Checked exceptions are wrapped so callers can use this inside waitFor lambdas and in
			// assertions.
			throw new AssertionError(e);
		}
	}
}
