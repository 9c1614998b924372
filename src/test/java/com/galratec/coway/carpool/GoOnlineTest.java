/*
 * Checks going online as a passenger. The other account's offer is posted straight to the backend;
 * the device then opens the map, gets a GPS fix and publishes its own demand, and the test reads
 * the nearby list, the details panel and the notice text. seen runs the backend's nearby query
 * from the other account's fixed point to check what the backend holds for this user, and demand
 * builds the request body used to publish an offer. The @After method closes the other account
 * before the device, each only if the test got as far as creating it.
 */
package com.galratec.coway.carpool;

import static com.galratec.coway.TestSupport.post;
import static com.galratec.coway.TestSupport.text;
import static com.galratec.coway.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.galratec.coway.R;
import com.galratec.coway.ui.carpoolingInstant.MainMapActivity;

/** Job 1: go online on the map and see who is near. */
@RunWith(RobolectricTestRunner.class)
public class GoOnlineTest {
	/**
	 * Set inside each test, so close cleans up whatever was made even when a test fails part way.
	 */
	private Device device;
	private Phone bob;

	@After
	public void close() throws Exception {
		if (bob != null) {
			bob.close();
		}
		if (device != null) {
			device.close();
		}
	}

	/** A driver nearby has published his offer; the passenger goes online, sees him, looks again, and goes offline. */
	@Test
	public void passengerGoesOnlineSeesTheDriverNearAndGoesOffline() throws Exception {
		// No seats and no role switch: a passenger without a car.
		device = new Device("Alice", "13800000001", 0, false);
		bob = new Phone("Bob", "13900000002", 3);
		// roleFlag 1 with the offer's position 0.001° north and east of the fix below, and its
		// destination close to the one the passenger picks, so the two demands match.
		post("getIndividualCarpooling", demand(bob, 1, 39.9160, 116.4050, 39.9900, 116.3100, "中关村"));

		MainMapActivity map = device.openMap();
		Device.fix(39.9150, 116.4040);
		// The fix at 39.9150 reads back as 39915000 microdegrees, so the map has taken it as its
		// own position.
		assertEquals(39915000, map.myPoint.getLatitudeE6());
		Device.goOnline(map, 39.9905, 116.3105, 1);

		assertEquals(1, map.myList.size());
		assertEquals(bob.email, map.myList.get(0).get("email"));
		// The notice ends with the count of matching cars, here 1.
		assertTrue(text(map, R.id.text_remind).endsWith("在您附近有 1 辆车满足您的拼车需求！"));
		// the destination is named after the address the map found for the tapped place
		assertTrue(map.mApplication.desAddress, map.mApplication.desAddress.startsWith("39°N 116°E"));

		// next_gray opens the details panel on the first entry of the list.
		map.findViewById(R.id.next_gray).performClick();
		assertTrue(map.detailInfo.isShown());
		assertEquals("Bob", text(map.detailInfo, R.id.name));
		assertEquals("中关村", text(map.detailInfo, R.id.destination));
		// Everything but digits and dots is stripped, so any unit around the number goes.
		String distance = text(map.detailInfo, R.id.destance).replaceAll("[^0-9.]", "");
		// The worked distance: 0.001° of latitude is about 111 m and 0.001° of longitude about 85
		// m here, so sqrt(111² + 85²) ≈ 140 m, and the delta of 10 allows 131 to 151.
		assertEquals(141, Double.parseDouble(distance), 10); // metres from here to the driver

		Device.menu(map, R.id.nearby);
		waitFor(() -> text(map, R.id.text_remind).endsWith("辆车发布拼车需求！"));
		assertEquals(1, map.myList.size());
		// The backend still holds her at the latitude of the fix she published with.
		assertEquals(39.9150, seen(bob, device.account).getDouble("latitude"), 1e-9);
		Device.fix(39.9200, 116.4040); // she walks on; looking again tells the backend where she is now
		Device.menu(map, R.id.nearby);
		// Looking again sends the new fix, and the wait ends once the backend reports 39.92.
		waitFor(() -> seen(bob, device.account).optDouble("latitude") == 39.92);

		Device.menu(map, R.id.offline);
		waitFor(() -> !map.mApplication.isOnLine);
		assertEquals(0, map.myList.size());
		// Going offline removes her from the backend, so seen finds no record.
		assertNull(seen(bob, device.account));
	}

	/** Turned while online, the map closes the request form back onto the destination it published. */
	@Test
	public void turnedWhileOnlineTheRequestFormClosesOnTheDestination() throws Exception {
		device = new Device("Alice", "13800000001", 0, false);
		MainMapActivity map = device.openMap();
		Device.fix(39.9150, 116.4040);
		Device.goOnline(map, 39.9905, 116.3105, 1);

		// The screen is recreated while the application is still online.
		MainMapActivity turned = device.turn(map);
		Device.menu(turned, R.id.select_route);
		// The form is cancelled without changes; the new screen's desAddress must then equal the
		// address the application published.
		ShadowDialog.getLatestDialog().cancel();
		Device.idle();
		assertEquals(map.mApplication.desAddress, turned.desAddress);
	}

	/** The record of "whom" in what the other phone's "nearby" menu item finds from where it stands; null if absent. */
	static JSONObject seen(Phone who, Phone whom) {
		try {
			// Queries as "who" from its offer's position with roleFlag 1 and range 5, returning
			// the first record for "whom". Any failure, including a response that is not an array,
			// becomes an AssertionError, so seen declares no exceptions and can be called from the
			// waitFor conditions.
			JSONArray found = new JSONArray(post("getNearbyCarpooling", new JSONObject().put("email", who.email)
					.put("roleFlag", 1).put("longitude", 116.4050).put("latitude", 39.9160).put("range", 5)));
			for (int i = 0; i < found.length(); i++) {
				if (found.getJSONObject(i).getString("email").equals(whom.email)) {
					return found.getJSONObject(i);
				}
			}
			return null;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The request of getIndividualCarpooling as RequireMapActivity.onLine sends it. */
	static JSONObject demand(Phone who, int roleFlag, double lat, double lon, double destLat, double destLon,
			String destination) throws Exception {
		// Only the account, role, position and destination vary; every call publishes three
		// passengers, cost 10.0, status online, ranges of 5 and no taxi.
		return new JSONObject().put("email", who.email).put("roleFlag", roleFlag).put("longitude", lon)
				.put("latitude", lat).put("destinationLongitude", destLon).put("destinationLatitude", destLat)
				.put("passengerNums", 3).put("cost", 10.0).put("onlineStatus", 1).put("range", 5)
				.put("destinationRange", 5).put("taxi", 0).put("destinationDescribe", destination);
	}

}
