/*
 * Shared helpers for the Robolectric tests. Accounts are created on the running servers through
 * the backend servlet and XMPP in-band registration. Screens are reached through the launcher or
 * through intents shaped like the home screen's. Helpers wait by running the main looper, and
 * touches are simulated on views. Most helpers assume StandIns has already started, and register
 * calls it itself.
 */
package com.galratec.coway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.galratec.coway.asmack.commom.ConnectionUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** What the tests of all areas share: accounts on the stand-ins, the app's ways into its screens, waiting, a finger. */
public final class TestSupport {
	/**
	 * Every account gets this password, and both logIn paths use it.
	 */
	public static final String PASSWORD = "secret77";

	static {
		// the machine runs other tests at once: XMPP answers may come later than Smack's default 5 s
		SmackConfiguration.setPacketReplyTimeout(20000);
	}

	private TestSupport() {
	}

	/** A fresh e-mail in the app's "$" form, beginning with who (the stand-ins keep their accounts for the run). */
	public static String newEmail(String who) {
		// The first eight UUID characters come before its first hyphen, so "find" gives something
		// like "find" plus eight hex digits plus "$example.com".
		return who + UUID.randomUUID().toString().substring(0, 8) + "$example.com";
	}

	/**
	 * Registers an account as Register does, once the stand-ins are up: myRegister on the backend, then the XMPP account
	 * by in-band registration. Takes the e-mail as typed or in the app's "$" form; returns the "$" form.
	 */
	public static String register(String typed, String name, int sex, String phone) throws Exception {
		StandIns.start();
		String email = typed.replace("@", "$");
		String answer = post("myRegister", new JSONObject().put("email", email).put("password", PASSWORD)
				.put("username", name).put("phoneNum", phone).put("IDCardNum", "110101199001011234").put("sex", sex)
				.put("uploadBufferStr", ""));
		// The raw answer is the assertion message, so a failed registration shows what the server
		// said.
		assertTrue(answer, new JSONObject(answer).getBoolean("registerFlag"));
		XMPPConnection xmpp = connect();
		// The XMPP username is the "$" form, the same as the backend key.
		xmpp.getAccountManager().createAccount(email, PASSWORD);
		disconnect(xmpp);
		return email;
	}

	/**
	 * Disconnects, waiting at most 10 s: Smack 3.2.1's packet writer can miss its wake-up (it checks its queue outside
	 * the monitor it then waits on), and disconnect() then blocks for ever.
	 */
	public static void disconnect(XMPPConnection xmpp) {
		// The thread is a daemon, so one stuck in disconnect cannot keep the JVM alive; after 10 s
		// the caller moves on regardless.
		Thread closing = new Thread(xmpp::disconnect);
		closing.setDaemon(true);
		closing.start();
		try {
			closing.join(10000);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that join cleared.
			Thread.currentThread().interrupt();
		}
	}

	/** POSTs a JSON body to a coway_server servlet, as the app's AsyncHandle does, and returns the answer's text. */
	public static String post(String servlet, JSONObject body) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(
				"http://" + MainApplication.SERVER_HOST + ":8080/coway_server/" + servlet).openConnection();
		// Requesting output makes HttpURLConnection send a POST.
		http.setDoOutput(true);
		try (OutputStream out = http.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// A non-200 status fails the test before the body is read.
		assertEquals(200, http.getResponseCode());
		try (InputStream in = http.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** A connection to the XMPP stand-in, configured as ConnectionUtils configures the app's. */
	private static XMPPConnection connect() throws XMPPException {
		ConnectionConfiguration config = new ConnectionConfiguration(MainApplication.SERVER_HOST, 5222, "203.0.113.10");
		// Security is disabled, so the connection is plain, with no TLS negotiation.
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection xmpp = new XMPPConnection(config);
		xmpp.connect();
		return xmpp;
	}

	/** The app's XMPP login as ALoginActivity makes it, on the app's one connection. */
	public static void logIn(String email) throws Exception {
		// This logs in on the connection the app itself uses, so the app sees the session as its
		// own.
		logIn(ConnectionUtils::getConnection, email);
	}

	/** Another client logged in as the account (its own session, beside the app's), online. */
	public static XMPPConnection otherClient(String email) throws Exception {
		return logIn(TestSupport::connect, email);
	}

	private static XMPPConnection logIn(Callable<XMPPConnection> connection, String email) throws Exception {
		// There are at most three attempts (0, 1 and 2); the third failure is rethrown.
		for (int attempt = 0;; attempt++) {
			XMPPConnection xmpp = connection.call();
			try {
				xmpp.login(email, PASSWORD);
				return xmpp;
			} catch (XMPPException e) {
				// Smack 3 now and then misreads the stream restarted after SASL; a new connection logs in
				disconnect(xmpp);
				if (attempt == 2) {
					throw e;
				}
			}
		}
	}

	/** Resolves MAIN/LAUNCHER from the manifest and creates that activity, as the host does. */
	public static Activity launch() throws ClassNotFoundException {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.galratec.coway");
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		// setup drives create, start and resume, so the returned activity is showing.
		return Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), main)
				.setup().get();
	}

	/** The extras the main screen and its home page give every screen they open. */
	public static Intent fromHome(Class<?> screen, String email, boolean passenger) {
		// Empty name, id and phone extras mean screens that read them get empty strings, not null.
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("email", email).putExtra("role", passenger)
				.putExtra("userName", "").putExtra("cowayId", "").putExtra("myPhoneNum", "");
	}

	/** The intent of the screen the given one asks for next (waiting while background work runs): that screen's. */
	public static Intent nextStarted(Activity from, Class<? extends Activity> type) {
		// This only waits when nothing is queued yet, so an intent already started returns at
		// once.
		if (shadowOf(from).peekNextStartedActivity() == null) {
			waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		}
		// getNextStartedActivity removes the intent, so a second call sees the one after it.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertTrue("started " + next, next.getComponent().getClassName().equals(type.getName()));
		return next;
	}

	/** Starts the screen the given one asks for next, with that intent. */
	public static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
		return Robolectric.buildActivity(type, nextStarted(from, type)).setup();
	}

	/** Runs the main looper until the condition holds, while background HTTP/XMPP work finishes (at most 20 s). */
	public static void waitFor(BooleanSupplier condition) {
		// idle runs tasks posted to the main thread, which is where results from background
		// threads arrive.
		waitFor(shadowOf(Looper.getMainLooper())::idle, condition);
	}

	/** The same, moving the looper's clock a frame on at each round. */
	public static void waitFrames(BooleanSupplier condition) {
		waitFor(TestSupport::nextFrame, condition);
	}

	private static void waitFor(Runnable run, BooleanSupplier condition) {
		// Each round runs the looper work, checks the condition, fails after 20 s with the latest
		// toast as a hint, then sleeps 20 ms.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			run.run();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("waited 20 s in vain; last toast: " + ShadowToast.getTextOfLatestToast(),
					System.currentTimeMillis() < end);
			LockSupport.parkNanos(20_000_000);
		}
	}

	/** Runs what is due on the main looper and moves its clock 20 ms on (frames and delayed work included). */
	public static void nextFrame() {
		// Unlike idle, this moves the clock, so delayed posts and animation frames come due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** A GPS fix in degrees, taken now. */
	public static Location gpsFix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		// Both wall-clock and elapsed-realtime stamps are set to now.
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return fix;
	}

	/** A finger taps the view at (x, y). */
	public static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down and up land at the same point 50 ms apart, in the view's own coordinates, which
		// makes a tap and not a drag.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	public static String text(Activity screen, int id) {
		// The view must be a TextView or a subclass, or the cast fails.
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
