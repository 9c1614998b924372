/*
 * Drives the parking screens end to end under Robolectric. An owner picks a place on the map,
 * fills in and saves the lend form. A second user then finds that offer in the nearby list and
 * opens the route to it, and finally the owner unticks lending. openForm returns only once the
 * form's load has put text in the position field, fix pushes a GPS fix and runs a frame, and
 * waitFrames polls until its condition holds. Each instance draws its own lat/lon, so offers saved
 * earlier on the shared backend lie far away. Lifecycle order matters: the form is stopped before
 * the picker is built and resumed only after the result is delivered.
 */
package com.galratec.coway.services;

import static com.galratec.coway.TestSupport.newEmail;
import static com.galratec.coway.TestSupport.nextFrame;
import static com.galratec.coway.TestSupport.register;
import static com.galratec.coway.TestSupport.tap;
import static com.galratec.coway.TestSupport.text;
import static com.galratec.coway.TestSupport.waitFrames;
import static com.galratec.coway.services.Services.assertShown;
import static com.galratec.coway.services.Services.choose;
import static com.galratec.coway.services.Services.fix;
import static com.galratec.coway.services.Services.roundServices;
import static com.galratec.coway.services.Services.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.baidu.mapapi.MapView;
import com.baidu.mapapi.RouteOverlay;
import com.galratec.coway.R;
import com.galratec.coway.ScriptedBackend;
import com.galratec.coway.map.SelectPositionMap;
import com.galratec.coway.ui.roundservices.ParkingSpaceListActivity;
import com.galratec.coway.ui.roundservices.PublishParkingSpaceActivity;
import com.galratec.coway.ui.settings.SharedPreferenceUtils;

/** Lending my parking space, seeing and changing my offer, and finding spaces near me. */
@RunWith(RobolectricTestRunner.class)
public class ParkingTest {
	/** Somewhere of this run's own, so offers of other runs kept by the stand-in are not near. */
	private final double lat = 20 + new Random().nextDouble() * 20;
	/**
	 * Longitude falls in 100 to 120 degrees and latitude in 20 to 40, each from its own Random.
	 */
	private final double lon = 100 + new Random().nextDouble() * 20;

	@Test
	public void aSpacePickedOnTheMapIsListedNearbyAndItsOwnerStopsLendingIt() throws Exception {
		// The owner's name carries lat, so the row check further down matches only this run's
		// offer.
		String owner = register(newEmail("svc"), "车主" + lat, 0, "13800000001");
		ActivityController<PublishParkingSpaceActivity> form = openForm(owner);
		PublishParkingSpaceActivity publish = form.get();
		// The form opens read-only; this click switches it to editing, and the right button's
		// label becomes save.
		publish.findViewById(R.id.btn_right).performClick(); // 编辑
		assertEquals(publish.getString(R.string.save), text(publish, R.id.btn_right));

		// the place is picked on the map: a tap at the map's centre, which follows my position
		publish.findViewById(R.id.start_position_map).performClick();
		// The map button starts the picker for a result rather than a plain activity, so its
		// intent is taken from the shadow's result queue.
		IntentForResult pick = shadowOf(publish).getNextStartedActivityForResult();
		// The picker must receive this exact flag value; the route map later gets 1901 instead.
		assertEquals(20121017, pick.intent.getIntExtra("flag", 0));
		// The form is paused and stopped as it would be under the picker; it is resumed only after
		// receiveResult, so the picked values arrive before onResume.
		form.pause().stop();
		ActivityController<SelectPositionMap> picker = Robolectric.buildActivity(SelectPositionMap.class, pick.intent).setup();
		// The fix comes after setup so the picker's location listener is already registered, and
		// the map centre follows it.
		fix(lat, lon);
		MapView map = (MapView) picker.get().findViewById(R.id.mMapView);
		// A tap at the centre selects the fixed position; after the next frame the latest toast
		// holds the address found for that point.
		tap(map, map.getWidth() / 2, map.getHeight() / 2);
		nextFrame();
		String address = ShadowToast.getTextOfLatestToast();
		picker.get().findViewById(R.id.select_it).performClick();
		// The result code and intent stay readable on the shadow even after the picker is
		// destroyed.
		assertEquals(Activity.RESULT_OK, shadowOf(picker.get()).getResultCode());
		picker.pause().stop().destroy();
		Intent picked = shadowOf(picker.get()).getResultIntent();
		int[] point = picked.getIntArrayExtra("point"); // about where I am
		// The point is {latitude, longitude} in millionths of a degree; a delta of 100 allows
		// 0.0001 degree, e.g. lat 30.123456 must come back within 100 of 30123456.
		assertEquals(lat * 1e6, point[0], 100);
		assertEquals(lon * 1e6, point[1], 100);
		shadowOf(publish).receiveResult(pick.intent, Activity.RESULT_OK, picked);
		form.start().resume();
		// The position field shows longitude first: point {30123456, 110654321} gives
		// "110.654321,30.123456".
		assertEquals(point[1] / 1e6 + "," + point[0] / 1e6, text(publish, R.id.etParkingPostion));
		assertEquals(address, text(publish, R.id.etParkingAddress));

		((EditText) publish.findViewById(R.id.etParkingSpaceArea)).setText("12");
		((EditText) publish.findViewById(R.id.etPayStandard)).setText("5元/小时");
		((EditText) publish.findViewById(R.id.etServicesTime)).setText("8:00-18:00");
		((CheckBox) publish.findViewById(R.id.cbIsLend)).setChecked(true);
		publish.findViewById(R.id.btn_right).performClick(); // 保存
		// Saving is asynchronous, so frames run until the success toast appears; only then does
		// the button read edit again.
		waitFrames(() -> publish.getString(R.string.save_successed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(publish.getString(R.string.edit), text(publish, R.id.btn_right));
		form.pause().stop().destroy();

		// someone 3 km away whose settings search 5 km finds it
		String seeker = register(newEmail("svc"), "找车位" + lat, 1, "13800000002");
		// The search radius in km is stored per user, so it applies to the seeker only.
		SharedPreferenceUtils.getIntance(RuntimeEnvironment.getApplication(), seeker).setSearchSize(5f);
		Intent intent = choose(roundServices(seeker), 0, R.string.hunt_for_parking_space);
		ParkingSpaceListActivity list = Robolectric.buildActivity(ParkingSpaceListActivity.class, intent).setup().get();
		// The radius is shown as a float string, so 5f reads "5.0".
		assertEquals("5.0", text(list, R.id.etServerCategory));
		// One degree of latitude is about 111.32 km, so this fix sits about 3 km north of the
		// offer, inside the 5 km radius.
		fix(lat + 3 / 111.32, lon);
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		// Rows appear only after the fix has triggered the search and its answer has been bound.
		waitFrames(() -> rows.getChildCount() > 0);
		assertShown(list, R.id.waitForResult, false);
		// Exactly one row is expected, because this run's random position keeps other offers out
		// of range.
		assertEquals(1, rows.getCount());
		String row = texts(rows.getChildAt(0));
		assertTrue(row, row.contains("车主" + lat) && row.contains(address) && row.contains("8:00-18:00")
				&& row.contains("12平方米") && row.contains("5元/小时"));
		// "parking here" shows the way to it on the map
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		// Clicking a row opens an item dialog; its second item starts the route map.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		nextFrame();
		Intent way = shadowOf(list).getNextStartedActivity();
		// The route map is started with flag 1901, the same value
		// theWayIsDrawnWhenTheMapWasTappedBeforeMyFix builds by hand.
		assertEquals(1901, way.getIntExtra("flag", 0));
		// its (int) cast of x/1E6*1e6 may lose 1 unit; delta 1d compares as double (int,int,1 picks the float overload, which rounds E6 values)
		assertEquals(point[0], way.getIntExtra("latitude", 0), 1d);
		assertEquals(point[1], way.getIntExtra("longitude", 0), 1d);

		// a form left before its load came leaves the lending as saved
		Intent lending = choose(roundServices(owner), 1, R.string.parking_space_lend);
		ActivityController<PublishParkingSpaceActivity> unloaded;
		// While this ScriptedBackend is open, every answer comes from its handler, which gives
		// null; the form's load fails and shows connect_failed.
		try (ScriptedBackend down = new ScriptedBackend(servlet -> null)) {
			unloaded = Robolectric.buildActivity(PublishParkingSpaceActivity.class, lending).setup();
			waitFrames(() -> publish.getString(R.string.connect_failed).equals(ShadowToast.getTextOfLatestToast()));
		}
		// The unloaded form is stopped without edits; the reload below shows the offer was not
		// overwritten with empty fields.
		unloaded.pause().stop();

		// the owner sees the offer as saved and stops lending; leaving the form sends it
		form = openForm(owner);
		PublishParkingSpaceActivity again = form.get();
		assertEquals(address, text(again, R.id.etParkingAddress));
		assertEquals("12", text(again, R.id.etParkingSpaceArea));
		CheckBox lend = (CheckBox) again.findViewById(R.id.cbIsLend);
		assertTrue(lend.isChecked());
		// No save click is needed here, because stopping the form sends the change.
		lend.setChecked(false);
		form.pause().stop(); // requests run one after another, so the next form loads after this change
		// A fresh form reloads from the server, so an unticked box proves the change reached it.
		assertFalse(((CheckBox) openForm(owner).get().findViewById(R.id.cbIsLend)).isChecked());
	}

	@Test
	public void withNothingNearTheListIsEmptyAndAnUnreadableAnswerEndsTheWait() throws Exception {
		String seeker = register(newEmail("svc"), "找车位", 1, "13800000003");
		Intent intent = choose(roundServices(seeker), 0, R.string.hunt_for_parking_space);
		ParkingSpaceListActivity list = Robolectric.buildActivity(ParkingSpaceListActivity.class, intent).setup().get();
		// Negating both coordinates puts the seeker in the other hemispheres, far from every offer
		// these tests save.
		fix(-lat, -lon);
		// Hiding waitForResult marks the end of the search, whether or not it found anything.
		waitFrames(() -> list.findViewById(R.id.waitForResult).getVisibility() == android.view.View.GONE);
		assertEquals(0, ((ListView) list.findViewById(android.R.id.list)).getCount());
		// With no rows the list's empty view is shown.
		assertShown(list, android.R.id.empty, true);

		// an answer that is no list of spaces: the wait ends and says so
		try (ScriptedBackend unreadable = new ScriptedBackend(servlet -> "{}")) {
			// A second list built from the same intent; the first list's earlier search does not
			// count here.
			ParkingSpaceListActivity again = Robolectric.buildActivity(ParkingSpaceListActivity.class, intent).setup().get();
			fix(-lat, -lon);
			waitFrames(() -> again.findViewById(R.id.waitForResult).getVisibility() == android.view.View.GONE);
			assertEquals(again.getString(R.string.get_date_erroe), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void publishingWithAnEmptyFieldIsRefused() throws Exception {
		PublishParkingSpaceActivity publish = openForm(register(newEmail("svc"), "车主", 0, "13800000004")).get();
		publish.findViewById(R.id.btn_right).performClick(); // 编辑
		((EditText) publish.findViewById(R.id.etParkingAddress)).setText("某小区地下车库");
		((EditText) publish.findViewById(R.id.etServicesTime)).setText("全天");
		// The pay standard is left empty; saving is refused with a toast, the tvBit4 marker shows,
		// and the form stays in edit mode.
		publish.findViewById(R.id.btn_right).performClick(); // 保存, with no pay standard
		assertEquals(publish.getString(R.string.complete_the_data_need), ShadowToast.getTextOfLatestToast());
		assertShown(publish, R.id.tvBit4, true);
		assertEquals(publish.getString(R.string.save), text(publish, R.id.btn_right));
	}

	/** The way to a space, as the list opens it, is drawn from my first fix even when the map was tapped before it. */
	@Test
	public void theWayIsDrawnWhenTheMapWasTappedBeforeMyFix() throws Exception {
		// Built as the list builds it: flag 1901 plus the target in millionths of a degree, cast
		// to int.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectPositionMap.class).putExtra("flag", 1901)
				.putExtra("latitude", (int) (lat * 1e6)).putExtra("longitude", (int) (lon * 1e6));
		SelectPositionMap way = Robolectric.buildActivity(SelectPositionMap.class, intent).setup().get();
		MapView map = (MapView) way.findViewById(R.id.mMapView);
		// The tap comes before any fix, so the route must be drawn once the first fix arrives
		// later.
		tap(map, map.getWidth() / 2, map.getHeight() / 2);
		nextFrame(); // the tapped place's address comes back
		// 0.01 degree north is about 1.1 km, enough for a route to the target.
		fix(lat + 0.01, lon);
		nextFrame();
		// The route is expected on top, as the last overlay added, above whatever the tap placed.
		assertTrue(map.getOverlays().get(map.getOverlays().size() - 1) instanceof RouteOverlay);
	}

	/** The lend form as the circumjacent-service screen opens it, once my offer (if any) has loaded. */
	private static ActivityController<PublishParkingSpaceActivity> openForm(String email) throws Exception {
		Intent intent = choose(roundServices(email), 1, R.string.parking_space_lend);
		ActivityController<PublishParkingSpaceActivity> form = Robolectric
				.buildActivity(PublishParkingSpaceActivity.class, intent).setup();
		// Fields start empty, and a later load would overwrite edits made too early; the wait ends
		// once the position field has text.
		waitFrames(() -> !text(form.get(), R.id.etParkingPostion).isEmpty());
		return form;
	}
}
