/*
 * Drives the login screen through Robolectric against a live backend, one scenario per test: a
 * successful login through the wait screen to the main screen, then the remembered account on the
 * next launch. The other tests cover an unknown address, an account already online elsewhere,
 * Wi-Fi without mobile data, a slow presence reply and a wrong password. Each test leaves the
 * app's shared XMPP connection logged out in the @After step. The static helpers logIn,
 * waitUntilStarted and endSession are reused by the other account tests.
 */
package com.galratec.coway.account;

import static com.galratec.coway.TestSupport.PASSWORD;
import static com.galratec.coway.TestSupport.launch;
import static com.galratec.coway.TestSupport.newEmail;
import static com.galratec.coway.TestSupport.otherClient;
import static com.galratec.coway.TestSupport.register;
import static com.galratec.coway.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galratec.coway.CowayActivity;
import com.galratec.coway.TestSupport;
import com.galratec.coway.MainApplication;
import com.galratec.coway.PrepareDateActivity;
import com.galratec.coway.ScriptedBackend;
import com.galratec.coway.R;
import com.galratec.coway.StandIns;
import com.galratec.coway.asmack.commom.ConnectionUtils;
import com.galratec.coway.asmack.service.ContactService;
import com.galratec.coway.comm.BackgroundService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Log in from the launcher to the main screen, and the refusals the login screen checks. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Runs once before any test of the class, so what StandIns.start() sets up is shared by every
	 * test below.
	 */
	@BeforeClass
	public static void standIns() throws Exception {
		StandIns.start();
	}

	/**
	 * Runs after every test, including failed ones, so a session opened by one test cannot make
	 * the next login report the account as already online.
	 */
	@After
	public void logOut() {
		endSession();
	}

	/** Ends the app's XMPP session if a test left it logged in (the shared connection outlives the test). */
	static void endSession() {
		// ConnectionUtils hands out one connection for the whole app, so this is the same object
		// the login screen authenticated.
		XMPPConnection xmpp = ConnectionUtils.getConnection();
		// Only an authenticated connection is disconnected; a test that never logged in leaves it
		// untouched.
		if (xmpp.isAuthenticated()) {
			TestSupport.disconnect(xmpp);
		}
	}

	/** Types the account into the login screen (the e-mail first: typing it resets the rest), ticks remember-password if asked, and presses login. */
	static void logIn(Activity login, String email, String password, boolean remember) {
		((EditText) login.findViewById(R.id.login_et_username)).setText(email);
		((CheckBox) login.findViewById(R.id.remember_pwd)).setChecked(remember);
		((EditText) login.findViewById(R.id.login_et_password)).setText(password);
		// The click comes last so the screen reads all three fields already set;
		// logInReachesTheMainScreenAndIsRemembered shows that changing the e-mail clears the
		// password field.
		login.findViewById(R.id.login_btn_login).performClick();
	}

	/** Waits for the activity of the given class to be started (passing over others started meanwhile). */
	static Intent waitUntilStarted(Activity from, Class<? extends Activity> screen) throws InterruptedException {
		// A one-element array lets the lambda keep the matched intent, since a captured local must
		// be effectively final.
		Intent[] next = new Intent[1];
		// Every poll pops the next started activity; intents for other screens are consumed and
		// dropped, so a later call will not see them again.
		waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null && next[0].getComponent() != null
				&& next[0].getComponent().getClassName().equals(screen.getName()));
		return next[0];
	}

	@Test
	public void logInReachesTheMainScreenAndIsRemembered() throws Exception {
		// register returns the account's node, which is the address with '$' in place of '@'; the
		// screen is given the '@' form.
		String node = register(newEmail("login"), "林小满", 0, "13800000000");
		String email = node.replace("$", "@");
		Activity login = launch();
		logIn(login, email, PASSWORD, true);

		Intent prepare = waitUntilStarted(login, PrepareDateActivity.class);
		// The wait screen is handed the node form, not the typed address.
		assertEquals(node, prepare.getStringExtra("email"));
		assertTrue(ConnectionUtils.getConnection().isAuthenticated());
		// A successful login closes the login screen, so back cannot return to it.
		assertTrue(login.isFinishing());

		// the wait screen starts both services and asks the backend for the user's information
		Activity wait = Robolectric.buildActivity(PrepareDateActivity.class, prepare).setup().get();
		assertTrue(wait.findViewById(R.id.login_wait).isShown());
		// Started services are popped in start order, so ContactService must come first and
		// BackgroundService second.
		Intent contacts = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ContactService.class.getName(), contacts.getComponent().getClassName());
		assertEquals(node, contacts.getStringExtra("email"));
		assertEquals(BackgroundService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

		// The wait screen moves on by itself once the backend's user information arrives, passing
		// it as a JSON string in the "info" extra.
		Intent main = waitUntilStarted(wait, CowayActivity.class);
		assertEquals(node, main.getStringExtra("email"));
		JSONObject info = new JSONObject(main.getStringExtra("info"));
		assertEquals("林小满", info.getString("userName"));
		assertEquals(info.getString("cowayId"), main.getStringExtra("cowayId"));
		CowayActivity coway = Robolectric.buildActivity(CowayActivity.class, main).setup().get();
		// The main screen copies the e-mail, name and cowayId into the application object, where
		// other screens read them.
		MainApplication app = coway.mApplication;
		assertEquals(node, app.email);
		assertEquals("林小满", app.userName);
		assertEquals(info.getString("cowayId"), app.cowayId);
		assertEquals(info.getString("notice"), ((TextView) coway.findViewById(R.id.tip)).getText().toString());

		// the next start offers the remembered account and its password
		Activity again = launch();
		assertEquals(email, ((EditText) again.findViewById(R.id.login_et_username)).getText().toString());
		assertEquals(PASSWORD, ((EditText) again.findViewById(R.id.login_et_password)).getText().toString());
		assertTrue(((CheckBox) again.findViewById(R.id.remember_pwd)).isChecked());
		// typing the start of an address drops down the remembered accounts that begin with it
		((EditText) again.findViewById(R.id.login_et_username)).setText(email.substring(0, 5));
		assertEquals("", ((EditText) again.findViewById(R.id.login_et_password)).getText().toString());
		PopupWindow accounts = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(accounts.isShowing());
		ListView list = (ListView) accounts.getContentView();
		// Only this test's account was saved with remember ticked, so the drop-down holds exactly
		// one row.
		assertEquals(1, list.getAdapter().getCount());
		// getView with no recycled view builds the row the popup would show, so clicking its name
		// runs the same listener a tap would.
		TextView first = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tvUserName);
		assertEquals(email, first.getText().toString());
		first.performClick();
		// Picking the row closes the popup and refills both the address and its remembered
		// password.
		assertFalse(accounts.isShowing());
		assertEquals(email, ((EditText) again.findViewById(R.id.login_et_username)).getText().toString());
		assertEquals(PASSWORD, ((EditText) again.findViewById(R.id.login_et_password)).getText().toString());
	}

	@Test
	public void theAccountMustExistAndBeOffline() throws Exception {
		Activity login = launch();
		// newEmail gives an address that was never registered, so the backend has no such account.
		logIn(login, newEmail("nobody").replace("$", "@"), PASSWORD, false);
		String notExist = login.getString(R.string.email_not_exsit);
		waitFor(() -> notExist.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(notExist, ((TextView) login.findViewById(R.id.login_tv_information)).getText().toString());
		// After a refusal the login button is clickable again, so the same screen can try once
		// more.
		assertTrue(login.findViewById(R.id.login_btn_login).isClickable());

		String node = register(newEmail("twice"), "两处", 0, "13800000000");
		String email = node.replace("$", "@");
		// otherClient holds a second session for the account, which the login screen must detect.
		XMPPConnection elsewhere = otherClient(node);
		try {
			logIn(login, email, PASSWORD, false);
			String online = login.getString(R.string.already_login);
			waitFor(() -> online.equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(online, ((TextView) login.findViewById(R.id.login_tv_information)).getText().toString());
		} finally {
			// The other session is closed even if an assertion fails, so it cannot make later
			// tests see this account as online.
			TestSupport.disconnect(elsewhere);
		}
		// Neither refusal may open another screen or leave the app's connection authenticated.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(ConnectionUtils.getConnection().isAuthenticated());
	}

	@Test
	public void aPhoneOnWifiWithoutMobileNetworkShowsTheLoginForm() throws Exception {
		ConnectivityManager networks = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No mobile network information and a connected Wi-Fi network are what the launcher's
		// network check sees here.
		shadowOf(networks).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(networks).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Activity login = launch();
		// The form is shown and no alert dialog is raised, so Wi-Fi alone counts as a usable
		// network.
		assertTrue(login.findViewById(R.id.login_btn_login).isShown());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void theScreenStaysFreeWhileThePresenceServiceIsSlowToAnswer() throws Exception {
		// a presence service on a loopback address of its own that answers once the tap has returned
		CountDownLatch tapped = new CountDownLatch(1);
		// The handler blocks up to 10 seconds on the latch, so the reply only comes after the test
		// counts it down.
		try (ScriptedBackend slow = new ScriptedBackend(9090, "/plugins/presence/", path -> {
			try {
				tapped.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// The interrupt flag is restored so the server thread can still see it.
				Thread.currentThread().interrupt();
			}
			// An error presence reply is read by the login screen as an account that does not
			// exist, which the final wait checks.
			return "<presence type=\"error\"/>";
		})) {
			Activity login = launch();
			logIn(login, "someone@example.com", PASSWORD, false);
			// If the click waited for the presence reply on the test's thread, performClick would
			// only return once the 10-second wait ran out; counting down after it shows that the
			// tap returned at once.
			tapped.countDown();
			waitFor(() -> login.getString(R.string.email_not_exsit).equals(ShadowToast.getTextOfLatestToast()));
		}
	}

	@Test
	public void aWrongPasswordIsRefused() throws Exception {
		String email = register(newEmail("wrong"), "错密码", 0, "13800000000").replace("$", "@");
		Activity login = launch();
		logIn(login, email, PASSWORD + "x", false);
		// The login button becomes clickable again only when the attempt has ended, so waiting on
		// it avoids reading the toast too early.
		waitFor(() -> login.findViewById(R.id.login_btn_login).isClickable());
		// The refusal toast is a literal string rather than a string resource, so it is compared
		// as text.
		assertEquals("登录失败！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(ConnectionUtils.getConnection().isAuthenticated());
		// the same screen then logs in with the right password
		logIn(login, email, PASSWORD, false);
		// A second attempt on the same screen with the right password must succeed, so a refused
		// attempt leaves nothing behind that blocks a later login.
		waitUntilStarted(login, PrepareDateActivity.class);
	}
}
