/*
 * Helpers for the friends tests: accounts registered through TestSupport, friendships built over
 * each account's own XMPP client, and the app's logged-in session driven through Robolectric.
 * enter walks the app's own path from login, through PrepareDateActivity and the main screen, to
 * the ContactService. The screens and the service it creates are kept in static fields. logOut
 * tears those down in reverse order, and the Session rule calls it before and after every test so
 * nothing carries from one test into the next.
 */
package com.galratec.coway.friends;

import static com.galratec.coway.TestSupport.newEmail;
import static com.galratec.coway.TestSupport.otherClient;
import static com.galratec.coway.TestSupport.waitFor;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.galratec.coway.CowayActivity;
import com.galratec.coway.MainApplication;
import com.galratec.coway.PrepareDateActivity;
import com.galratec.coway.StandIns;
import com.galratec.coway.TestSupport;
import com.galratec.coway.asmack.commom.ConnectionUtils;
import com.galratec.coway.asmack.service.ContactService;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket.ItemType;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The friends tests' helpers: accounts with their names, friendships made from their clients, the app's session. */
final class Friends {
	/**
	 * Appended to an account's "$" e-mail to form its roster address; jid() only concatenates, so
	 * the e-mail must already be in that form.
	 */
	static final String DOMAIN = "@203.0.113.10";

	/** One account: the e-mail in the app's "$" form and the name it registered with. */
	static final class Account {
		final String email;
		final String name;

		Account(String email, String name) {
			this.email = email;
			this.name = name;
		}

		String jid() {
			return email + DOMAIN;
		}
	}

	/**
	 * Controller of the ContactService that startContactService created; it stays null until then,
	 * and logOut destroys it and sets it back to null.
	 */
	private static ServiceController<ContactService> service;
	/**
	 * Controllers of every screen opened through open, in the order they started, so logOut can
	 * close them newest first.
	 */
	private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

	private Friends() {
	}

	/** Each friends test runs with the stand-ins up and the app logged out before and after it. */
	static final class Session extends ExternalResource {
		@Override
		protected void before() throws Exception {
			StandIns.start();
			// Logging out before the test as well clears the static screens and service that an
			// earlier test in the same JVM may have left behind.
			logOut();
		}

		@Override
		protected void after() {
			logOut();
		}
	}

	/** Registers a fresh account with that name (TestSupport.register). */
	static Account register(String who, String name, int sex) throws Exception {
		// Only the e-mail varies between accounts, through newEmail(who); the phone number is the
		// same for all. The name is kept alongside so tests can compare it with what screens show.
		return new Account(TestSupport.register(newEmail(who), name, sex, "13800000000"), name);
	}

	/** Makes two accounts friends (both subscriptions) from their own clients. */
	static void befriend(Account a, Account b) throws Exception {
		// Two separate clients, each logged in as its own account, so each side sends its own
		// presence packets and watches its own roster.
		XMPPConnection ca = otherClient(a.email), cb = otherClient(b.email);
		try {
			// Step one: a asks to see b; the wait makes sure a's roster holds b (still pending)
			// before b answers.
			send(ca, Presence.Type.subscribe, b.jid());
			waitFor(() -> entry(ca, b) != null);
			// b accepts a's request and asks back in the same turn; a's entry for b turns to "to"
			// once a may see b.
			send(cb, Presence.Type.subscribed, a.jid());
			send(cb, Presence.Type.subscribe, a.jid());
			waitFor(() -> entry(ca, b) != null && entry(ca, b).getType() == ItemType.to);
			// a accepts b's request last; the handshake is done only when both rosters show the
			// other with type both.
			send(ca, Presence.Type.subscribed, b.jid());
			waitFor(() -> both(ca, b) && both(cb, a));
		} finally {
			// The finally block closes both clients even when a send or a wait throws, so no extra
			// session stays logged in.
			TestSupport.disconnect(ca);
			TestSupport.disconnect(cb);
		}
	}

	/** Puts a friend into a roster group of the owner, from the owner's own client. */
	static void putInGroup(Account owner, Account friend, String group) throws Exception {
		XMPPConnection xmpp = otherClient(owner.email);
		try {
			// The friend must already be on the owner's roster (for example after befriend), since
			// the entry is looked up, not created, before it is added to the new group.
			xmpp.getRoster().createGroup(group).addEntry(xmpp.getRoster().getEntry(friend.jid()));
		} finally {
			TestSupport.disconnect(xmpp);
		}
	}

	private static RosterEntry entry(XMPPConnection xmpp, Account contact) {
		return xmpp.getRoster().getEntry(contact.jid());
	}

	/**
	 * True only when the entry exists and the subscription runs both ways; a pending, "to" or
	 * "from" entry gives false.
	 */
	private static boolean both(XMPPConnection xmpp, Account contact) {
		RosterEntry entry = entry(xmpp, contact);
		return entry != null && entry.getType() == ItemType.both;
	}

	/**
	 * Builds a bare presence of the given type with only the recipient set, then sends it over
	 * that client.
	 */
	static void send(XMPPConnection xmpp, Presence.Type type, String to) {
		Presence presence = new Presence(type);
		presence.setTo(to);
		xmpp.sendPacket(presence);
	}

	/** Logs the app in as the account (ALoginActivity's call) and goes on as LoginActivity does: PrepareDateActivity, then the main screen, then the ContactService it started. */
	static CowayActivity enter(Account account) throws Exception {
		// The app screens read the logged-in e-mail from MainApplication.email, so it is set right
		// after the connection logs in.
		TestSupport.logIn(account.email);
		((MainApplication) RuntimeEnvironment.getApplication()).email = account.email;
		// the emulated device plays the message sounds (res/raw) as a one-second clip
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// PrepareDateActivity gets the e-mail as its "email" extra, as LoginActivity passes it.
		Activity prepare = open(PrepareDateActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PrepareDateActivity.class).putExtra("email", account.email));
		// The ContactService intent that PrepareDateActivity asked for is only recorded here, not
		// run; clearing the list keeps a later getNextStartedService from returning it again.
		Intent contacts = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		// Waits until PrepareDateActivity has asked for its next screen, which is then opened as
		// the main screen.
		waitFor(() -> shadowOf(prepare).peekNextStartedActivity() != null);
		// the service goes online (and offline messages come) once the main screen listens; started before, its
		// presence could beat the screen's receivers and the new-chat broadcast would go unheard
		CowayActivity main = open(CowayActivity.class, shadowOf(prepare).getNextStartedActivity());
		startContactService(contacts);
		return main;
	}

	/** Starts a screen with the intent its caller gives it; logOut closes it again. */
	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setup() takes the screen through create, start and resume, so it is visible and
		// listening before the method returns.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		// Recorded so that logOut pauses, stops and destroys it.
		screens.add(controller);
		return controller.get();
	}

	/** Creates and starts the ContactService an intent names, as the system would. */
	static ContactService startContactService(Intent intent) {
		assertNotNull(intent);
		// Fails the test unless the intent's component names ContactService exactly.
		assertTrue(intent.getComponent().getClassName().equals(ContactService.class.getName()));
		// startCommand(0, 1) delivers the intent with no flags as start id 1; the controller is
		// kept for logOut.
		service = Robolectric.buildService(ContactService.class, intent).create().startCommand(0, 1);
		return service.get();
	}

	/** Leaves the app: its screens close (the main screen's onDestroy disconnects), then the service stops. */
	static void logOut() {
		// Counting down closes the newest screen first, so the main screen goes before the
		// PrepareDateActivity that opened it.
		for (int i = screens.size() - 1; i >= 0; i--) {
			screens.get(i).pause().stop().destroy();
		}
		screens.clear();
		// Runs whether or not a main screen was open, so ConnectionUtils' connection is always
		// disconnected here.
		TestSupport.disconnect(ConnectionUtils.getConnection());
		// service is set only by startContactService; a test that never entered the app leaves it
		// null.
		if (service != null) {
			service.destroy();
			service = null;
		}
	}
}
