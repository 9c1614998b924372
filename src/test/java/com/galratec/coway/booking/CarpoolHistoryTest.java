/*
 * Tests the carpool history list and assessing a partner from it, against a live backend. Records
 * are made through the app's own Util.CarryEnd or Util.insertHistory, with the application object
 * set up as the right user. The list is reached from the history start screen, and a record's
 * dialog leads to delete, batch delete or OpinionActivity. Results are then read back through
 * getCarpoolHistory and getAllCreditInfor. Everything asynchronous is polled with waitFrames, and
 * serverDown runs a step with the backend host pointed where nothing listens.
 */
package com.galratec.coway.booking;

import static com.galratec.coway.TestSupport.fromHome;
import static com.galratec.coway.TestSupport.newEmail;
import static com.galratec.coway.TestSupport.nextFrame;
import static com.galratec.coway.TestSupport.post;
import static com.galratec.coway.TestSupport.register;
import static com.galratec.coway.TestSupport.started;
import static com.galratec.coway.TestSupport.text;
import static com.galratec.coway.TestSupport.waitFrames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galratec.coway.MainApplication;
import com.galratec.coway.R;
import com.galratec.coway.ui.carpoolingInstant.OpinionActivity;
import com.galratec.coway.ui.history.CarpoolHistoryActivity;
import com.galratec.coway.ui.history.CarpoolHistoryListActivity;
import com.galratec.coway.util.Util;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Carpool history (what a finished carpool writes, listing, deleting) and assessing a partner from it. */
@RunWith(RobolectricTestRunner.class)
public class CarpoolHistoryTest {
	/**
	 * Positions of the driver's and the passenger's rows in the history start screen's list; the
	 * position is passed as both position and id.
	 */
	private static final int DRIVER_ROW = 0, PASSENGER_ROW = 1;

	@Test
	public void aFinishedCarpoolIsInThePassengersHistoryAndKeptUntilAssessed() throws Exception {
		String driver = register(newEmail("bk"), "周车主", 0, "13900000011");
		String passenger = register(newEmail("bk"), "吴乘客", 0, "13900000012");
		// The record is written as the passenger's, since the driver's "end" message is handled on
		// the passenger's side.
		endCarpool(passenger, driver, "西单商场");

		CarpoolHistoryListActivity history = openHistory(passenger, PASSENGER_ROW).get();
		View row = firstRow(history);
		assertTrue(text(row, R.id.tvUserName).contains("周车主"));
		assertTrue(text(row, R.id.tvDestination).contains("西单商场"));
		// A new record is marked as not yet assessed.
		assertEquals(history.getString(R.string.un_judgmented), text(row, R.id.tvPingJia));

		// deleting a record not yet assessed is refused
		choose(history, 1);
		assertEquals(history.getString(R.string.delete_failed_due_to_unjudgment), ShadowToast.getTextOfLatestToast());
		assertEquals(1, ((ListView) history.findViewById(android.R.id.list)).getCount());
	}

	@Test
	public void passengerAssessesTheDriverThenDeletesTheRecord() throws Exception {
		String driver = register(newEmail("bk"), "郑车主", 0, "13900000013");
		String passenger = register(newEmail("bk"), "冯乘客", 0, "13900000014");
		endCarpool(passenger, driver, "国贸");
		ActivityController<CarpoolHistoryListActivity> controller = openHistory(passenger, PASSENGER_ROW);
		CarpoolHistoryListActivity history = controller.get();
		firstRow(history);

		OpinionActivity opinion = assess(history);
		assertEquals("郑车主", ((TextView) opinion.findViewById(R.id.name)).getText().toString());
		// Courtesy is set to 10 and the other four bars to 8 before moving on.
		slide(opinion, R.id.courtesy, 10);
		for (int bar : new int[] { R.id.clean, R.id.safety, R.id.credit, R.id.worthwhile }) {
			slide(opinion, bar, 8);
		}
		opinion.findViewById(R.id.next).performClick();
		// The problem list is laid out only after the next frame, so getChildAt can reach its
		// rows.
		nextFrame();
		ListView problems = opinion.findViewById(R.id.problems);
		// A passenger assessing a driver is offered the report_problem_driver list.
		assertEquals(opinion.getResources().getStringArray(R.array.report_problem_driver).length, problems.getCount());
		problems.getChildAt(3).findViewById(R.id.checkbox).performClick(); // 言行粗暴
		opinion.findViewById(R.id.next).performClick();
		((TextView) opinion.findViewById(R.id.text_opinion)).setText("准时，车很干净");
		opinion.findViewById(R.id.commit).performClick();
		waitFrames(opinion::isFinishing);
		// The assessment is sent asynchronously, so the test polls until the passenger's record
		// carries reviewFlag 1.
		waitForReviewFlag(passenger, 0);

		// back on the list the record shows it is assessed, and the driver's credit shows the assessment
		controller.pause().resume();
		ListView list = history.findViewById(android.R.id.list);
		waitFrames(() -> list.getChildCount() > 0
				&& history.getString(R.string.judgmented).equals(text(list.getChildAt(0), R.id.tvPingJia)));
		JSONObject credit = credit(driver, 1);
		// These are the backend's totals for the driver after this one assessment: avgCredit 3.4,
		// courtesy 5, one violence complaint from the ticked problem and none for seriousLate.
		assertEquals(3.4, credit.getJSONObject("detailCreditJson").getDouble("avgCredit"), 1e-9);
		assertEquals(5, credit.getJSONObject("detailCreditJson").getDouble("courtesy"), 1e-9);
		assertEquals(1, credit.getJSONObject("detailComplainJson").getDouble("violence"), 1e-9);
		assertEquals(0, credit.getJSONObject("detailComplainJson").getDouble("seriousLate"), 1e-9);
		JSONObject said = credit.getJSONArray("assessedJsonArray").getJSONObject(0);
		assertEquals("冯乘客", said.getString("assessUsername"));
		assertEquals("准时，车很干净", said.getString("assessContent"));

		// now it may be deleted
		choose(history, 0);
		waitFrames(() -> list.getCount() == 0);
		assertEquals("operate successed", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, history.findViewById(android.R.id.empty).getVisibility());
		// getCarpoolHistory answers "1" when no record is left, which is also what endCarpool
		// waits to see change.
		assertEquals("1", history(passenger, 0));
	}

	@Test
	public void aHistoryWithNoRecordsShowsItsEmptyView() throws Exception {
		String me = register(newEmail("bk"), "陈车主", 0, "13900000015");
		CarpoolHistoryListActivity history = openHistory(me, DRIVER_ROW).get();
		waitFrames(() -> history.findViewById(R.id.waitForResult).getVisibility() == View.GONE);
		assertEquals(history.getString(R.string.pinyou_history_driver),
				((TextView) history.findViewById(R.id.title)).getText().toString());
		assertEquals(0, ((ListView) history.findViewById(android.R.id.list)).getCount());
		assertEquals(View.VISIBLE, history.findViewById(android.R.id.empty).getVisibility());
	}

	@Test
	public void aDriversAssessmentWithNothingChosenCountsNoComplaints() throws Exception {
		String driver = register(newEmail("bk"), "褚车主", 0, "13900000016");
		String passenger = register(newEmail("bk"), "卫乘客", 0, "13900000017");
		MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
		app.email = driver;
		// insertHistory writes the record on the driver's side, with the passenger as partner.
		Util.insertHistory(app, app, passenger, false);
		waitFrames(() -> !"1".equals(history(driver, 1)));

		CarpoolHistoryListActivity history = openHistory(driver, DRIVER_ROW).get();
		firstRow(history);
		OpinionActivity opinion = assess(history);
		ListView problems = opinion.findViewById(R.id.problems);
		// A driver assessing a passenger is offered the report_problem_rider list.
		assertEquals(opinion.getResources().getStringArray(R.array.report_problem_rider).length, problems.getCount());
		// Both steps are passed with nothing set, so the commit sends an assessment with no
		// scores, no problems and no text.
		opinion.findViewById(R.id.next).performClick();
		opinion.findViewById(R.id.next).performClick();
		opinion.findViewById(R.id.commit).performClick();
		waitFrames(opinion::isFinishing);
		waitForReviewFlag(driver, 1);

		JSONObject credit = credit(passenger, 0);
		// An empty assessment counts as 0 for avgCredit and for every complaint, but it is still
		// stored, with empty content.
		assertEquals(0, credit.getJSONObject("detailCreditJson").getDouble("avgCredit"), 1e-9);
		JSONObject complaints = credit.getJSONObject("detailComplainJson");
		for (String key : new String[] { "liedLoadBegin", "liedLoadEnd", "violence", "carfareDispute", "notObserveProvide",
				"wrongPhoto", "wrongSex" }) {
			assertEquals(key, 0, complaints.getDouble(key), 1e-9);
		}
		JSONArray said = credit.getJSONArray("assessedJsonArray");
		assertEquals(1, said.length());
		assertEquals("", said.getJSONObject(0).getString("assessContent"));
	}

	@Test
	public void aBatchDeleteAfterAFailedSingleDeleteRemovesItsRows() throws Exception {
		String driver = register(newEmail("bk"), "秦车主", 0, "13900000018");
		String passenger = register(newEmail("bk"), "尤乘客", 0, "13900000019");
		endCarpool(passenger, driver, "王府井");
		// The first record's historyId is read from the backend, and its driverReviewFlag is set
		// to "0" before the list opens.
		post("updateAssessStatus", new JSONObject().put("historyId",
				new JSONArray(history(passenger, 0)).getJSONObject(0).getInt("historyId")).put("driverReviewFlag", "0"));
		CarpoolHistoryListActivity history = openHistory(passenger, PASSENGER_ROW).get();
		serverDown(() -> {
			// Inside serverDown the delete cannot reach the backend, so the row stays and
			// connect_failed is shown.
			choose(history, 0); // the single delete does not reach the server
			return null;
		});

		// Entry 1 here is followed by select-all and OK, which delete every row once the backend
		// is reachable again.
		choose(history, 1);
		history.findViewById(R.id.btnSelectAll).performClick();
		history.findViewById(R.id.btnOk).performClick();
		waitFrames(() -> "operate successed".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, ((ListView) history.findViewById(android.R.id.list)).getCount());
		assertEquals("1", history(passenger, 0));
	}

	@Test
	public void aReplyThatBreaksOffShowsTheRecordsReadBeforeIt() throws Exception {
		// Opening the list while the backend is unreachable leaves it with no data, so the test
		// can feed setDataList directly.
		CarpoolHistoryListActivity history = serverDown(() -> openHistory(newEmail("bk"), PASSENGER_ROW).get());
		JSONObject record = new JSONObject().put("historyId", 7).put("email", "a$example.com").put("username", "韩车主")
				.put("phone", "13900000020").put("carpoolDate", "2013-07-01 08:30:00.000").put("destination", "西直门")
				.put("reviewFlag", 0);
		// The second record is a copy of the first with a shorter carpoolDate format.
		history.setDataList(new JSONArray().put(record)
				.put(new JSONObject(record.toString()).put("carpoolDate", "2013-07-02 08:30")).toString());
		assertEquals(View.GONE, history.findViewById(R.id.waitForResult).getVisibility());
		assertTrue(text(firstRow(history), R.id.tvUserName).contains("韩车主"));
		// Only the first record is listed, and the wait view is hidden as after a normal load.
		assertEquals(1, ((ListView) history.findViewById(android.R.id.list)).getCount());
	}

	/** Does what the screen does while nothing listens at the backend's host, until the screen says so. */
	private static <T> T serverDown(Callable<T> action) throws Exception {
		// SERVER_HOST is a mutable static, so the host is saved before it is pointed at a loopback
		// address where nothing listens.
		String host = MainApplication.SERVER_HOST;
		MainApplication.SERVER_HOST = "127.0.0.254";
		try {
			T done = action.call();
			// The action returns before its request fails, so the test waits for the
			// connect_failed toast before putting the host back.
			waitFrames(() -> RuntimeEnvironment.getApplication().getString(R.string.connect_failed)
					.equals(ShadowToast.getTextOfLatestToast()));
			return done;
		} finally {
			// Restored in finally so later tests reach the backend even if the action or the wait
			// fails.
			MainApplication.SERVER_HOST = host;
		}
	}

	/** The passenger's side of a carpool's end: the driver's "end" message reaches Util.CarryEnd. */
	private static void endCarpool(String passenger, String driver, String destination) throws InterruptedException {
		MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
		app.email = passenger;
		// The application is set up as the passenger's: its e-mail, role 0, the destination and
		// the driver in startlist.
		app.roleFlag = 0;
		app.desAddress = destination;
		HashMap<String, String> partner = new HashMap<String, String>();
		partner.put("email", driver);
		app.startlist.add(partner);
		Util.CarryEnd(app, app, driver);
		// CarryEnd writes the record asynchronously, so the test polls until the passenger's
		// history is no longer the empty reply "1".
		waitFrames(() -> !"1".equals(history(passenger, 0)));
	}

	/** Home page → history → the driver's or the passenger's row. */
	private static ActivityController<CarpoolHistoryListActivity> openHistory(String email, int row) throws Exception {
		CarpoolHistoryActivity start = Robolectric.buildActivity(CarpoolHistoryActivity.class,
				fromHome(CarpoolHistoryActivity.class, email, true)).setup().get();
		// The start screen's rows exist only after a frame is laid out, so getChildAt would be
		// null before it.
		nextFrame();
		ListView rows = start.findViewById(android.R.id.list);
		rows.performItemClick(rows.getChildAt(row), row, row);
		return started(start, CarpoolHistoryListActivity.class);
	}

	private static View firstRow(CarpoolHistoryListActivity history) throws InterruptedException {
		ListView list = history.findViewById(android.R.id.list);
		// A row exists only once the list has loaded its data and laid it out.
		waitFrames(() -> list.getChildCount() > 0);
		return list.getChildAt(0);
	}

	/** Taps the first record and picks an entry of the dialog it opens. */
	private static void choose(CarpoolHistoryListActivity history, int entry) throws InterruptedException {
		ListView list = history.findViewById(android.R.id.list);
		// A tap on the first record opens its dialog; the chosen entry is clicked on the latest
		// alert dialog.
		list.performItemClick(firstRow(history), 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
	}

	/** "Add judgment" on the first record opens the assessment. */
	private static OpinionActivity assess(CarpoolHistoryListActivity history) throws InterruptedException {
		choose(history, 0);
		OpinionActivity opinion = started(history, OpinionActivity.class).get();
		// A frame lets the assessment screen lay out its bars and list before the test touches
		// them.
		nextFrame();
		return opinion;
	}

	private static void slide(OpinionActivity opinion, int bar, int progress) {
		((SeekBar) opinion.findViewById(bar).findViewById(R.id.ride_rate_seekbar_manner)).setProgress(progress);
	}

	private static String history(String email, int role) {
		// Checked exceptions are rethrown unchecked so this can be called inside waitFrames
		// conditions.
		try {
			return post("getCarpoolHistory", new JSONObject().put("email", email).put("role", role));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void waitForReviewFlag(String email, int role) throws InterruptedException {
		// The check matches the raw reply text, so it relies on the backend writing "reviewFlag":1
		// with no space.
		waitFrames(() -> history(email, role).contains("\"reviewFlag\":1"));
	}

	private static JSONObject credit(String email, int role) throws Exception {
		// role selects which side's credit is read: 1 for the driver's and 0 for the passenger's
		// in these tests.
		return new JSONObject(post("getAllCreditInfor", new JSONObject().put("email", email).put("roleFlag", role)));
	}
}
