/*
 * Static helpers shared by the services tests. They open the circumjacent screen as the home page
 * would, expand a group and click a child by its text, push a GPS fix through the location
 * manager's shadow, and flatten a row's text. Helpers that change state run a frame before
 * returning, so the UI has reacted by the time the caller looks.
 */
package com.galratec.coway.services;

import static com.galratec.coway.TestSupport.fromHome;
import static com.galratec.coway.TestSupport.gpsFix;
import static com.galratec.coway.TestSupport.nextFrame;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.galratec.coway.R;
import com.galratec.coway.ui.roundservices.RoundservicesActivity;

/** What the services tests share: the entry screen, location fixes, what rows and views show. */
final class Services {
	private Services() {
	}

	/** The circumjacent-service screen as the home page starts it. */
	static RoundservicesActivity roundServices(String email) {
		// The intent comes from fromHome for this email, so the screen starts as it does from the
		// home page.
		return Robolectric.buildActivity(RoundservicesActivity.class, fromHome(RoundservicesActivity.class, email, true))
				.setup().get();
	}

	/** Opens a group of the circumjacent-service list, clicks the child showing that text, returns the intent it starts. */
	static Intent choose(RoundservicesActivity round, int group, int text) {
		ExpandableListView list = (ExpandableListView) round.findViewById(R.id.elvRoundservice);
		list.expandGroup(group);
		// Child rows exist only after a frame following the expansion.
		nextFrame();
		String wanted = round.getString(text);
		// Only laid-out children are searched, group headers included, so a child scrolled out of
		// view is not found.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Matching is on trimmed text, and only a row that is itself a TextView can match.
			if (row instanceof TextView && ((TextView) row).getText().toString().trim().equals(wanted)) {
				row.performClick();
				// The returned intent is only recorded, not started; the caller builds the
				// activity from it.
				return shadowOf(round).getNextStartedActivity();
			}
		}
		throw new AssertionError("no row " + wanted);
	}

	/** A GPS fix in degrees, handed to the device's location manager. */
	static void fix(double latitude, double longitude) {
		// simulateLocation hands the fix to the listeners registered with the location manager,
		// and the frame that follows lets them react.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(gpsFix(latitude, longitude));
		nextFrame();
	}

	static void assertShown(Activity activity, int id, boolean shown) {
		// Hidden means GONE here; an INVISIBLE view fails both cases.
		assertEquals(shown ? View.VISIBLE : View.GONE, activity.findViewById(id).getVisibility());
	}

	/** The texts of the TextViews in a list row, in order. */
	static String texts(View row) {
		// Depth first, each TextView's text followed by a newline; other views add nothing, so a
		// row with a name and an address gives "name\naddress\n".
		StringBuilder out = new StringBuilder();
		if (row instanceof TextView) {
			out.append(((TextView) row).getText()).append('\n');
		} else if (row instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
				out.append(texts(((ViewGroup) row).getChildAt(i)));
			}
		}
		return out.toString();
	}
}
