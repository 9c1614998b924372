/*
 * Tests the service search screens under group 2 of the circumjacent list. A fixed category (car
 * washes) opens the search map directly; it lists results around a GPS fix with their distances
 * and draws a route when a row is clicked. "Other" services shows a grid of tiles that start the
 * same search with a key, and its last tile asks for a typed keyword. Both tests use one fixed
 * account and the Services helpers to open the list and push fixes.
 */
package com.galratec.coway.services;

import static com.galratec.coway.TestSupport.nextFrame;
import static com.galratec.coway.TestSupport.text;
import static com.galratec.coway.TestSupport.waitFrames;
import static com.galratec.coway.services.Services.assertShown;
import static com.galratec.coway.services.Services.choose;
import static com.galratec.coway.services.Services.fix;
import static com.galratec.coway.services.Services.roundServices;
import static com.galratec.coway.services.Services.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.RouteOverlay;
import com.galratec.coway.R;
import com.galratec.coway.ui.roundservices.OtherServicesActivity;
import com.galratec.coway.ui.roundservices.RoundservicesActivity;
import com.galratec.coway.ui.roundservices.SearchServiceMapActivity;

/** Searching services around my position on the map stand-in, from the circumjacent-service screen. */
@RunWith(RobolectricTestRunner.class)
public class SearchServicesTest {
	private static final String EMAIL = "search$example.com";

	@Test
	public void carWashesAroundAreListedAndARowShowsTheRouteWithItsPopUp() throws Exception {
		RoundservicesActivity round = roundServices(EMAIL);
		Intent intent = choose(round, 2, R.string.car_washing_store);
		assertEquals(SearchServiceMapActivity.class.getName(), intent.getComponent().getClassName());
		SearchServiceMapActivity search = Robolectric.buildActivity(SearchServiceMapActivity.class, intent).setup().get();
		String key = round.getString(R.string.car_washing_store);
		assertEquals(key, text(search, R.id.title));
		// The wait indicator shows until a fix arrives, since the search needs a position.
		assertShown(search, R.id.waitForResult, true);

		fix(39.915, 116.404);
		ListView list = (ListView) search.findViewById(android.R.id.list);
		waitFrames(() -> list.getChildCount() > 0);
		assertShown(search, R.id.waitForResult, false);
		// The search answer is expected to hold five places, and the first row starts with the
		// key, a space, "1" and the newline texts adds.
		assertEquals(5, list.getCount());
		String row = texts(list.getChildAt(0));
		assertTrue(row, row.startsWith(key + " 1\n"));
		// 距离：从定位点到该地点的公里数
		HashMap<?, ?> place = (HashMap<?, ?>) list.getItemAtPosition(0);
		float[] metres = new float[1];
		// The expected distance runs from the fix to the row's place, whose coordinates the
		// adapter holds in millionths of a degree.
		Location.distanceBetween(39.915, 116.404, (Integer) place.get("latitude") / 1e6, (Integer) place.get("longitude") / 1e6, metres);
		String distance = text(list.getChildAt(0), R.id.tvDistance);
		assertTrue(distance, distance.endsWith(search.getString(R.string.kilometer)));
		// The first six characters are parsed as kilometres and compared within 0.001 km (1 m), so
		// the display must carry at least that precision.
		assertEquals(metres[0] / 1000, Double.parseDouble(distance.substring(0, 6)), 0.001);

		list.getChildAt(0).performClick();
		MapView map = (MapView) search.findViewById(R.id.mapView);
		// The route arrives asynchronously, so frames run until any overlay is a RouteOverlay.
		waitFrames(() -> hasRoute(map));
		assertShown(search, R.id.mapView, true);
		// While the map shows, the result list is hidden.
		assertShown(search, R.id.llResult, false);
		// the pop-up over the place is drawn from pop_address_information with the route
		Bitmap screen = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
		map.layout(0, 0, 320, 480);
		// Drawing onto a 320x480 bitmap exercises the pop-up's draw path; nothing is asserted
		// about the pixels, only that drawing does not throw.
		map.draw(new Canvas(screen));

		// The first back press returns from the map to the result list without finishing.
		search.findViewById(R.id.btn_left).performClick();
		assertShown(search, R.id.llResult, true);
		assertFalse(search.isFinishing());
		// Once the list shows, back finishes the screen.
		search.findViewById(R.id.btn_left).performClick();
		assertTrue(search.isFinishing());
	}

	@Test
	public void otherServicesSearchATileOrATypedKeywordButNotAnEmptyOne() throws Exception {
		RoundservicesActivity round = roundServices(EMAIL);
		Intent intent = choose(round, 2, R.string.other_store);
		assertEquals(OtherServicesActivity.class.getName(), intent.getComponent().getClassName());
		OtherServicesActivity other = Robolectric.buildActivity(OtherServicesActivity.class, intent).setup().get();
		GridView grid = (GridView) other.findViewById(R.id.function_grid);
		// The grid binds its children only after a frame, so the count and getChildAt below depend
		// on it.
		nextFrame();
		// Nineteen tiles, the last being the free-keyword one.
		assertEquals(19, grid.getCount());

		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent atm = shadowOf(other).getNextStartedActivity();
		// The tile's search key is passed as the "searchkey" extra.
		assertEquals(other.getString(R.string.service_search_atm), atm.getStringExtra("searchkey"));
		SearchServiceMapActivity search = Robolectric.buildActivity(SearchServiceMapActivity.class, atm).setup().get();
		// The title joins the group name and the key with " - ".
		assertEquals(other.getString(R.string.other_store) + " - " + other.getString(R.string.service_search_atm),
				text(search, R.id.title));

		// the last tile asks for a keyword; an empty one is refused
		grid.performItemClick(grid.getChildAt(18), 18, 18);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Confirming with nothing typed shows a toast and starts nothing.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		nextFrame();
		assertEquals(other.getString(R.string.please_input_search_content), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(other).getNextStartedActivity());

		grid.performItemClick(grid.getChildAt(18), 18, 18);
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("药店");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		nextFrame();
		assertEquals("药店", shadowOf(other).getNextStartedActivity().getStringExtra("searchkey"));
	}

	/**
	 * Scans every overlay instead of only the last, so the route counts wherever it sits in the
	 * stack.
	 */
	private static boolean hasRoute(MapView map) {
		for (Overlay overlay : map.getOverlays()) {
			if (overlay instanceof RouteOverlay) {
				return true;
			}
		}
		return false;
	}
}
