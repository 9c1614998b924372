package com.galratec.coway.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.galratec.coway.MainApplication;
import com.galratec.coway.R;
import com.galratec.coway.StandIns;
import com.galratec.coway.ui.roundservices.RoundservicesActivity;

/** What the services tests share: accounts, the entry screen, location fixes and waiting for answers. */
final class Services {
	private Services() {
	}

	/** Registers a new account with the backend as Register does (myRegister); returns its e-mail in the app's "$" form. */
	static String register(String name, int sex, String phone) throws Exception {
		StandIns.start();
		String email = "svc" + UUID.randomUUID().toString().substring(0, 8) + "$example.com";
		JSONObject body = new JSONObject().put("email", email).put("password", "secret1").put("username", name)
				.put("phoneNum", phone).put("IDCardNum", "110101199001011234").put("sex", sex).put("uploadBufferStr", "");
		HttpURLConnection http = (HttpURLConnection) new URL(
				"http://" + MainApplication.SERVER_HOST + ":8080/coway_server/myRegister").openConnection();
		http.setDoOutput(true);
		try (OutputStream out = http.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		String answer = new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(answer, new JSONObject(answer).getBoolean("registerFlag"));
		return email;
	}

	/** The circumjacent-service screen as the home page starts it. */
	static RoundservicesActivity roundServices(String email) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RoundservicesActivity.class)
				.putExtra("email", email).putExtra("role", true).putExtra("userName", "").putExtra("cowayId", "")
				.putExtra("myPhoneNum", "");
		return Robolectric.buildActivity(RoundservicesActivity.class, intent).setup().get();
	}

	/** Opens a group of the circumjacent-service list, clicks the child showing that text, returns the intent it starts. */
	static Intent choose(RoundservicesActivity round, int group, int text) {
		ExpandableListView list = (ExpandableListView) round.findViewById(R.id.elvRoundservice);
		list.expandGroup(group);
		idle();
		String wanted = round.getString(text);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (row instanceof TextView && ((TextView) row).getText().toString().trim().equals(wanted)) {
				row.performClick();
				return shadowOf(round).getNextStartedActivity();
			}
		}
		throw new AssertionError("no row " + wanted);
	}

	/** A GPS fix in degrees, handed to the device's location manager. */
	static void fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(location);
		idle();
	}

	/** Runs the main looper (and lets layout happen). */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** Runs the main looper until the condition holds, while background HTTP work finishes (at most 15 s). */
	static void until(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void assertShown(Activity activity, int id, boolean shown) {
		assertEquals(shown ? View.VISIBLE : View.GONE, activity.findViewById(id).getVisibility());
	}

	/** The texts of the TextViews in a list row, in order. */
	static String texts(View row) {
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
