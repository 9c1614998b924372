package com.galratec.coway.booking;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.galratec.coway.MainApplication;
import com.galratec.coway.R;
import com.galratec.coway.StandIns;
import com.galratec.coway.map.SelectPositionMap;
import com.galratec.coway.ui.booking.SetUsualRouteActivity;
import com.galratec.coway.ui.common.EditTextView;

import java.io.InputStream;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** What the booking and history tests share: accounts on the backend stand-in, waiting, the screens a user goes through. */
final class Screens {
	private Screens() {
	}

	/** Registers a backend account the way Register does (myRegister) and returns its e-mail in the "$" form. */
	static String register(String name, String phone) throws Exception {
		StandIns.start();
		String email = "bk" + UUID.randomUUID().toString().substring(0, 8) + "$test.com";
		JSONObject answer = new JSONObject(post("myRegister", new JSONObject().put("email", email).put("password", "secret1")
				.put("username", name).put("phoneNum", phone).put("IDCardNum", "110101199001011234").put("sex", 0)
				.put("uploadBufferStr", "")));
		if (!answer.getBoolean("registerFlag")) {
			fail("not registered: " + email);
		}
		return email;
	}

	/** POSTs a JSON body to a coway_server servlet as the app does and returns the answer's text. */
	static String post(String servlet, JSONObject body) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL("http://" + MainApplication.SERVER_HOST + ":8080/coway_server/"
				+ servlet).openConnection();
		http.setDoOutput(true);
		try (OutputStream out = http.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = http.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Lets the main looper run while background requests finish, until done holds (at most 15 s). */
	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			run();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** Runs what is due on the main looper, frames included. */
	static void run() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** Starts the screen the activity asked for last (with the intent it gave). */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The extras HomePageView gives every screen it opens. */
	static Intent fromHome(Class<?> screen, String email, boolean passenger) {
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("email", email).putExtra("role", passenger)
				.putExtra("userName", "").putExtra("cowayId", "").putExtra("myPhoneNum", "");
	}

	/**
	 * On the route form: opens the map with the given button, where the device stands at (latitude, longitude), taps
	 * the map dx, dy pixels off its centre, waits for the address, presses "select it" and hands the result back.
	 */
	static void pickOnMap(SetUsualRouteActivity form, int button, double latitude, double longitude, int dx, int dy)
			throws InterruptedException {
		form.findViewById(button).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(form).getNextStartedActivityForResult();
		SelectPositionMap map = Robolectric.buildActivity(SelectPositionMap.class, asked.intent).setup().get();
		LocationManager locations = map.getSystemService(LocationManager.class);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locations).simulateLocation(fix);
		run();
		View mapView = map.findViewById(R.id.mMapView);
		float x = mapView.getWidth() / 2f + dx;
		float y = mapView.getHeight() / 2f + dy;
		long now = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		run();
		map.findViewById(R.id.select_it).performClick();
		if (!map.isFinishing()) {
			fail("no place was picked");
		}
		shadowOf(form).receiveResult(asked.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
	}

	/** On the route form: sets the start time through its time picker. */
	static void pickTime(SetUsualRouteActivity form, int hour, int minute) {
		form.findViewById(R.id.start_time).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static void type(Activity screen, int editTextView, String text) {
		((EditTextView) screen.findViewById(editTextView)).setEditText(text);
	}
}
