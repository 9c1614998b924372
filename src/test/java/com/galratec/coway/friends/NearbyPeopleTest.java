/*
 * Tests the neighbour tab of the friends page end to end. One account reports a position from the
 * emulated GPS, and a second account placed 0.003° north of it must see her as the only row, with
 * name, signature and distance. The test then pulls the list down to fetch again, and applies the
 * sex filter until the row disappears. The two logins run one after the other through
 * Friends.enter and Friends.logOut, so at most one app session is live at a time.
 */
package com.galratec.coway.friends;

import static com.galratec.coway.TestSupport.gpsFix;
import static com.galratec.coway.TestSupport.post;
import static com.galratec.coway.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galratec.coway.CowayActivity;
import com.galratec.coway.R;
import com.galratec.coway.friends.Friends.Account;
import com.galratec.coway.ui.friends.FriendPageView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The neighbour tab: people near the device's position, refreshed by pulling the list, filtered by sex. */
@RunWith(RobolectricTestRunner.class)
public class NearbyPeopleTest {

	/**
	 * Starts StandIns and logs the app out around each test, so the two sessions below begin
	 * clean.
	 */
	@Rule
	public final Friends.Session session = new Friends.Session();

	/** The device's position, as its location providers last knew it. */
	private static void at(double longitude, double latitude) {
		LocationManager system = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// gpsFix takes latitude first, while at takes longitude first; the order is swapped on
		// purpose here.
		shadowOf(system).setLastKnownLocation(LocationManager.GPS_PROVIDER, gpsFix(latitude, longitude));
	}

	/** The neighbour tab of the friends page, once its first request is answered. */
	private static ListView neighbours(CowayActivity main) throws Exception {
		FriendPageView page = (FriendPageView) main.findViewById(R.id.friends);
		// Clicking the neighbour button switches the friends page to that tab, whose list sends
		// its first request.
		page.findViewById(R.id.neighbour).performClick();
		ListView list = (ListView) page.findViewById(R.id.nearby_people_list);
		TextView state = (TextView) list.findViewById(R.id.head_tipsTextView);
		// The header's tip reads now_referesh while a request is in flight; any other text means
		// the first answer came back.
		waitFor(() -> !main.getString(R.string.now_referesh).equals(state.getText().toString()));
		return list;
	}

	private static void touch(View view, int action, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same instant; x stays at 10 and only y changes between
		// the calls.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, y, 0));
	}

	@Test
	public void nearbyPeopleAreListedRefreshedAndFiltered() throws Exception {
		// b registers with sex 1, the value the men-only filter at the end leaves out.
		Account a = Friends.register("na", "阿午", 0), b = Friends.register("nb", "阿巳", 1);
		post("changeSignature", new JSONObject().put("email", b.email).put("signature", "周末拼车去郊外"));
		// the neighbour looks around once from where she is (a place of this test's own: the stand-in keeps all positions)
		double longitude = -170 + 340 * Math.random(), latitude = -60 + 120 * Math.random();
		at(longitude, latitude);
		// b only has to open the tab once for her position to be sent; her session is then closed
		// before a logs in.
		neighbours(Friends.enter(b));
		Friends.logOut();

		at(longitude, latitude + 0.003); // about 330 m north
		CowayActivity main = Friends.enter(a);
		ListView list = neighbours(main);
		int header = list.getHeaderViewsCount();
		// Exactly one row after the headers: b is the only account within range of this random
		// place.
		waitFor(() -> list.getChildCount() == header + 1);
		View row = list.getChildAt(header);
		assertEquals(b.name, ((TextView) row.findViewById(R.id.nearby_tv_username)).getText().toString());
		assertEquals("周末拼车去郊外", ((TextView) row.findViewById(R.id.nearby_tv_signature)).getText().toString());
		String distance = ((TextView) row.findViewById(R.id.nearby_tv_distance)).getText().toString();
		// 0.003° of latitude × about 111 km per degree ≈ 333 m, so the shown text must read
		// "距你3xx.x米".
		assertTrue(distance, distance.matches("距你3[0-9][0-9]\\.[0-9]米"));

		// pulled down, the list asks again and shows the new signature
		post("changeSignature", new JSONObject().put("email", b.email).put("signature", "今天不出门"));
		// A down at y 0, a move to y 900 and an up at y 900 make a long downward drag from the top
		// of the list.
		touch(list, MotionEvent.ACTION_DOWN, 0);
		touch(list, MotionEvent.ACTION_MOVE, 900);
		touch(list, MotionEvent.ACTION_UP, 900);
		// Waits for both the row count and the new signature, since the old row may still be shown
		// while the second request runs.
		waitFor(() -> list.getChildCount() == header + 1 && "今天不出门".equals(
				((TextView) list.getChildAt(header).findViewById(R.id.nearby_tv_signature)).getText().toString()));

		// men only: she is gone
		main.findViewById(R.id.friends).findViewById(R.id.btn_right).performClick();
		AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
		((RadioGroup) filter.findViewById(R.id.rg_sex)).check(R.id.rb_sex_man);
		filter.findViewById(R.id.btn_submit).performClick();
		// The adapter's count includes the header views, so a count equal to header means no
		// person rows are left.
		waitFor(() -> list.getAdapter().getCount() == header);
	}
}
