/*
 * Robolectric tests that drive the booking screens end to end: the route form, filled through the
 * map picker and the time picker, the usual-route list, and the partner list, with results checked
 * against what the server calls made through post return. The private helpers chain together.
 * booking builds the booking screen for an account. fillRoute fills the form through pickOnMap,
 * pickTime and type. openRoutes and openPartners press a button on the booking screen and wait
 * until the started screen lists its single entry. Two tests skip the server and feed reply text
 * straight into setData and setDate, to check how the screens parse it.
 */
package com.galratec.coway.booking;

import static com.galratec.coway.TestSupport.fromHome;
import static com.galratec.coway.TestSupport.gpsFix;
import static com.galratec.coway.TestSupport.newEmail;
import static com.galratec.coway.TestSupport.nextFrame;
import static com.galratec.coway.TestSupport.post;
import static com.galratec.coway.TestSupport.register;
import static com.galratec.coway.TestSupport.started;
import static com.galratec.coway.TestSupport.tap;
import static com.galratec.coway.TestSupport.waitFor;
import static com.galratec.coway.TestSupport.waitFrames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.galratec.coway.R;
import com.galratec.coway.map.SelectPositionMap;
import com.galratec.coway.ui.booking.BookingActivity;
import com.galratec.coway.ui.booking.PartnerActivity;
import com.galratec.coway.ui.booking.SetUsualRouteActivity;
import com.galratec.coway.ui.booking.UsualRouteActivity;
import com.galratec.coway.ui.common.EditTextView;
import com.galratec.coway.ui.settings.SharedPreferenceUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Booking: usual routes (add with the map, list, tick, edit, delete) and route partners. */
@RunWith(RobolectricTestRunner.class)
public class UsualRouteTest {
	/** Where the routes start and end: near Tiananmen and near Beijing West station. */
	private static final double FROM_LAT = 39.9087, FROM_LON = 116.3975, TO_LAT = 39.8946, TO_LON = 116.3220;

	/**
	 * A passenger account saves one route, then edits and deletes it. The list's tick, its time
	 * text and the server's copy must all follow each step.
	 */
	@Test
	public void passengerAddsTicksEditsAndDeletesAUsualRoute() throws Exception {
		String me = register(newEmail("bk"), "王乘客", 0, "13900000001");
		// The second argument opens the booking screen as a passenger; the partner test passes
		// false for a driver.
		BookingActivity booking = booking(me, true);
		booking.findViewById(R.id.add_route).performClick();
		SetUsualRouteActivity form = started(booking, SetUsualRouteActivity.class).get();
		fillRoute(form, 8, 30);
		form.findViewById(R.id.btn_right).performClick();
		// Saving finishes the form. Waiting for that first means the toast checked next is the one
		// from the save.
		waitFrames(form::isFinishing);
		assertEquals(form.getString(R.string.save_successed), ShadowToast.getTextOfLatestToast());

		// listed and in use; untick it: the screen sends the ticks when it is left
		ActivityController<UsualRouteActivity> first = openRoutes(booking);
		CheckBox inUse = first.get().findViewById(R.id.route_check);
		assertTrue(inUse.isChecked());
		inUse.performClick();
		// Pausing and stopping the first list screen is the point at which it leaves. The second
		// openRoutes then builds a new list screen that has to show the state which was sent.
		first.pause().stop();

		ActivityController<UsualRouteActivity> second = openRoutes(booking);
		UsualRouteActivity routes = second.get();
		ListView list = routes.findViewById(R.id.route_list);
		// The route stays listed but unticked, so unticking did not delete it.
		assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.route_check)).isChecked());
		assertTrue(routeText(list).contains("08:30"));

		// edit: the form opens filled in, and the new time is listed on return
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The item click opens a dialog that offers amend and delete; the amend button starts the
		// form again.
		ShadowDialog.getLatestDialog().findViewById(R.id.amend_route).performClick();
		// The list is paused while the edit form is on top. The wait after resume relies on the
		// resumed list showing the new time.
		second.pause();
		SetUsualRouteActivity edit = started(routes, SetUsualRouteActivity.class).get();
		// "20" is the fuel money that fillRoute typed, so the edit form opens holding the saved
		// values.
		assertEquals("20", ((EditTextView) edit.findViewById(R.id.oil_cast)).getText());
		pickTime(edit, 9, 15);
		edit.findViewById(R.id.btn_right).performClick();
		waitFrames(edit::isFinishing);
		second.resume();
		// The list must still hold exactly one row, so the edit replaced the route instead of
		// adding a second one.
		waitFrames(() -> list.getChildCount() == 1 && routeText(list).contains("09:15"));

		// delete
		list.performItemClick(list.getChildAt(0), 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_route).performClick();
		waitFrames(() -> list.getCount() == 0);
		assertEquals(routes.getString(R.string.delete_successed), ShadowToast.getTextOfLatestToast());
		// The server's reply for this account's passenger routes (line_role 0) is the empty array,
		// so the delete reached the server and was not only shown on the screen.
		assertEquals("[]", post("getUserLineInfo", new JSONObject().put("email", me).put("line_role", 0)));
	}

	/**
	 * The driver saves a route, and three other routes are stored straight on the server. Only the
	 * one of the other role that lies near enough is listed, until the range setting is widened.
	 */
	@Test
	public void partnersAreOtherRoleRoutesAlongMineWithinTheSearchRange() throws Exception {
		String me = register(newEmail("bk"), "李车主", 0, "13900000002");
		String near = register(newEmail("bk"), "张乘客", 0, "13900000003");
		String far = register(newEmail("bk"), "赵乘客", 0, "13900000004");
		String driver = register(newEmail("bk"), "钱车主", 0, "13900000005");
		// false opens the booking screen as a driver, whose partners are passengers.
		BookingActivity booking = booking(me, false);
		booking.findViewById(R.id.add_route).performClick();
		SetUsualRouteActivity form = started(booking, SetUsualRouteActivity.class).get();
		// In driver mode the people field shows the num_place label.
		assertEquals(form.getString(R.string.num_place), ((TextView) form.findViewById(R.id.num_person)).getText());
		fillRoute(form, 7, 45);
		form.findViewById(R.id.btn_right).performClick();
		waitFrames(form::isFinishing);
		// the other users' routes, as their own phones save them: about 0.5 km off, about 11 km off, and a driver's
		addRoute(near, 0, FROM_LAT + 0.003, FROM_LON + 0.003, TO_LAT - 0.003, TO_LON);
		addRoute(far, 0, FROM_LAT + 0.1, FROM_LON, TO_LAT, TO_LON);
		// Role 1 is a driver's route, like the account's own, so it is left out even though it
		// matches exactly.
		addRoute(driver, 1, FROM_LAT, FROM_LON, TO_LAT, TO_LON);

		ExpandableListAdapter partners = openPartners(booking);
		// Group 0 is the account's one route; its only child is the near passenger, since the far
		// one lies beyond the range in use.
		assertEquals(1, partners.getChildrenCount(0));
		ExpandableListView list = new ExpandableListView(booking);
		TextView name = partners.getChildView(0, 0, true, null, list).findViewById(R.id.tvUserName);
		assertTrue(name.getText().toString().contains("张乘客"));
		// The name view's tag carries the partner's email, not the displayed name.
		assertEquals(near, name.getTag());

		// a wider search range in the settings takes in the far one too
		SharedPreferenceUtils.getIntance(RuntimeEnvironment.getApplication(), me).setSearchSize(20f);
		// openPartners starts a new partner screen, which reads the widened range.
		assertEquals(2, openPartners(booking).getChildrenCount(0));
	}

	/**
	 * The form refuses to save with only the destination, time and money filled. It refuses again
	 * with the names and coordinates typed but no map pick, and it stays usable after each
	 * refusal.
	 */
	@Test
	public void aRouteWithoutStartOrEndIsRefused() throws Exception {
		SetUsualRouteActivity form = Robolectric.buildActivity(SetUsualRouteActivity.class,
				fromHome(SetUsualRouteActivity.class, "bk-refused$test.com", true)).setup().get();
		type(form, R.id.destination_position_name, "北京西站");
		pickTime(form, 8, 0);
		type(form, R.id.oil_cast, "10");
		form.findViewById(R.id.btn_right).performClick();
		// With no start name given, the form reports please_fill_full before anything else is
		// checked.
		assertEquals(form.getString(R.string.please_fill_full), ShadowToast.getTextOfLatestToast());

		// names and coordinates typed, but no point picked on the map
		type(form, R.id.start_position_name, "天安门");
		// Coordinates are typed as "longitude,latitude", the reverse of the order in FROM_LAT and
		// FROM_LON.
		type(form, R.id.start_position, "116.3975,39.9087");
		type(form, R.id.destination_position, "116.322,39.8946");
		form.findViewById(R.id.btn_right).performClick();
		assertEquals(form.getString(R.string.please_input_rigour_position_information), ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
		// A refused save leaves the form open and its save button clickable, so the user can
		// correct and try again.
		assertTrue(form.findViewById(R.id.btn_right).isClickable());
	}

	/**
	 * Each button treats an emptied people field as 1. Plus gives 1 + 1 = 2, and minus leaves it
	 * at "1".
	 */
	@Test
	public void anEmptiedPeopleCountCountsAsOne() {
		SetUsualRouteActivity form = Robolectric.buildActivity(SetUsualRouteActivity.class,
				fromHome(SetUsualRouteActivity.class, "bk-count$test.com", true)).setup().get();
		TextView count = form.findViewById(R.id.people_num);
		count.setText("");
		form.findViewById(R.id.minus).performClick();
		assertEquals("1", count.getText().toString());
		count.setText("");
		form.findViewById(R.id.plus).performClick();
		assertEquals("2", count.getText().toString());
	}

	/**
	 * Replies are fed straight to the screens. An entry missing a field the screen reads ends the
	 * parsing, and only what was read before it is listed.
	 */
	@Test
	public void repliesThatBreakOffListWhatWasReadBeforeTheBreak() throws Exception {
		JSONObject route = new JSONObject().put("id", "5").put("origin", "天安门").put("origin_longitude", "116.3975")
				.put("origin_latitude", "39.9087").put("destination", "北京西站").put("destination_longitude", "116.322")
				.put("destination_latitude", "39.8946").put("beginTime", "07:50").put("num", "1").put("cost", "15")
				.put("commentdata", "").put("check", "1");
		// The copy is made through toString so that removing "check" leaves the first object
		// whole.
		JSONObject noCheck = new JSONObject(route.toString());
		noCheck.remove("check");
		UsualRouteActivity routes = afterFirstReply(UsualRouteActivity.class);
		routes.setData(new JSONArray().put(route).put(noCheck).toString());
		// Only the first route is listed, because the second lacks "check".
		assertEquals(1, ((ListView) routes.findViewById(R.id.route_list)).getCount());

		// a route whose partner comes without a phone number is not listed
		JSONObject partner = new JSONObject(route.toString()).put("email", "a$example.com").put("userName", "张乘客")
				.put("phoneNumber", "13900000006");
		// The copy taken from partner's text lets phoneNumber be removed without changing partner.
		JSONObject noPhone = new JSONObject(partner.toString());
		noPhone.remove("phoneNumber");
		PartnerActivity partners = afterFirstReply(PartnerActivity.class);
		partners.setDate(new JSONArray().put(new JSONObject().put("checkedLine", route).put("partnerArray",
				new JSONArray().put(partner))).put(new JSONObject().put("checkedLine", route).put("partnerArray",
						new JSONArray().put(noPhone))).toString());
		ExpandableListView list = partners.findViewById(R.id.list);
		// Two groups were sent, but the second one's partner has no phone number, so a single
		// group remains.
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		assertEquals(1, list.getCount());
	}

	/** The screen for an account without routes, once its first (empty) reply is in. */
	private static <T extends Activity> T afterFirstReply(Class<T> type) {
		// The account from newEmail has no routes, so the screen's first reply is empty.
		T screen = Robolectric.buildActivity(type, fromHome(type, newEmail("bk"), true)).setup().get();
		// The latest dialog is the screen's waiting dialog. Once it is hidden, the first reply has
		// been handled and cannot overwrite data set later.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return screen;
	}

	private static BookingActivity booking(String email, boolean passenger) {
		return Robolectric.buildActivity(BookingActivity.class, fromHome(BookingActivity.class, email, passenger))
				.setup().get();
	}

	/** Both ends picked on the map, a start time, fuel money "20" and a remark. */
	private static void fillRoute(SetUsualRouteActivity form, int hour, int minute) throws InterruptedException {
		// The start and destination each get their own map screen, one after the other.
		pickOnMap(form, R.id.start_position_map, FROM_LAT, FROM_LON);
		pickOnMap(form, R.id.destination_position_map, TO_LAT, TO_LON);
		pickTime(form, hour, minute);
		type(form, R.id.oil_cast, "20");
		type(form, R.id.remark, "工作日");
	}

	/**
	 * On the route form: opens the map with the given button, where the device stands at (latitude, longitude), taps
	 * the map's centre, waits for the address, presses "select it" and hands the result back.
	 */
	private static void pickOnMap(SetUsualRouteActivity form, int button, double latitude, double longitude) {
		form.findViewById(button).performClick();
		// The form started the map for a result. The recorded intent is used both to build the map
		// screen and to route the result back.
		ShadowActivity.IntentForResult asked = shadowOf(form).getNextStartedActivityForResult();
		SelectPositionMap map = Robolectric.buildActivity(SelectPositionMap.class, asked.intent).setup().get();
		LocationManager locations = map.getSystemService(LocationManager.class);
		// The GPS provider is enabled before the location is simulated, so the map gets the
		// position.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).simulateLocation(gpsFix(latitude, longitude));
		// One frame lets the new location reach the map before it is tapped.
		nextFrame();
		View mapView = map.findViewById(R.id.mMapView);
		tap(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f);
		nextFrame();
		map.findViewById(R.id.select_it).performClick();
		// The map finishes only after a place has been picked. A map still open means select_it
		// found no address, and the helper stops there.
		if (!map.isFinishing()) {
			fail("no place was picked");
		}
		// The map's result code and data are delivered to the form under the intent that asked for
		// them, as if the map had returned.
		shadowOf(form).receiveResult(asked.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
	}

	/** On the route form: sets the start time through its time picker. */
	private static void pickTime(SetUsualRouteActivity form, int hour, int minute) {
		form.findViewById(R.id.start_time).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The picker's time is set before the positive button is pressed, so its time-set callback
		// receives this hour and minute.
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static void type(SetUsualRouteActivity form, int editTextView, String text) {
		((EditTextView) form.findViewById(editTextView)).setEditText(text);
	}

	private static ActivityController<UsualRouteActivity> openRoutes(BookingActivity booking) throws InterruptedException {
		booking.findViewById(R.id.usual_route).performClick();
		ActivityController<UsualRouteActivity> routes = started(booking, UsualRouteActivity.class);
		ListView list = routes.get().findViewById(R.id.route_list);
		// The helper waits for exactly one row, so it suits only an account that has one saved
		// route.
		waitFrames(() -> list.getChildCount() == 1);
		return routes;
	}

	private static String routeText(ListView list) {
		return ((TextView) list.getChildAt(0).findViewById(R.id.route)).getText().toString();
	}

	private static ExpandableListAdapter openPartners(BookingActivity booking) throws InterruptedException {
		booking.findViewById(R.id.partner).performClick();
		PartnerActivity partner = started(booking, PartnerActivity.class).get();
		ExpandableListAdapter adapter = ((ExpandableListView) partner.findViewById(R.id.list)).getExpandableListAdapter();
		// The wait for a single group assumes the account has one route.
		waitFrames(() -> adapter.getGroupCount() == 1);
		return adapter;
	}

	private static void addRoute(String email, int role, double fromLat, double fromLon, double toLat, double toLon)
			throws Exception {
		// The route is stored straight on the server for another account, with coordinates as
		// strings and a fixed time, people count and cost. It stands for a route saved from that
		// user's own phone.
		post("insertUserLineInfo", new JSONObject().put("email", email).put("line_role", role).put("origin", "起点")
				.put("origin_longitude", String.valueOf(fromLon)).put("origin_latitude", String.valueOf(fromLat))
				.put("destination", "终点").put("destination_longitude", String.valueOf(toLon))
				.put("destination_latitude", String.valueOf(toLat)).put("beginTime", "07:50").put("num", "1")
				.put("cost", "15").put("commentdata", ""));
	}
}
