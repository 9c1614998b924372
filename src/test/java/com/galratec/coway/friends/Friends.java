package com.galratec.coway.friends;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.galratec.coway.CowayActivity;
import com.galratec.coway.MainApplication;
import com.galratec.coway.PrepareDateActivity;
import com.galratec.coway.asmack.commom.ConnectionUtils;
import com.galratec.coway.asmack.service.ContactService;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket.ItemType;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The friends tests' helpers: accounts made as Register makes them, the app's session of one of them, waiting. */
final class Friends {
	static final String PASSWORD = "secret77";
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

	private static ServiceController<ContactService> service;
	private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

	private Friends() {
	}

	/** Registers a fresh account as Register does: myRegister on the backend, then the XMPP account in-band. */
	static Account register(String who, String name, int sex) throws Exception {
		String email = who + Integer.toString(new Random().nextInt(1 << 30), 36) + "$friends.example.com";
		post("myRegister", new JSONObject().put("email", email).put("password", PASSWORD).put("username", name)
				.put("phoneNum", "13800000000").put("IDCardNum", "110101199001011234").put("sex", sex)
				.put("uploadBufferStr", ""));
		XMPPConnection xmpp = connect();
		xmpp.getAccountManager().createAccount(email, PASSWORD);
		xmpp.disconnect();
		return new Account(email, name);
	}

	/** POSTs a JSON body to a coway_server servlet, as the app's AsyncHandle does. */
	static String post(String servlet, JSONObject body) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(
				"http://" + MainApplication.SERVER_HOST + ":8080/coway_server/" + servlet).openConnection();
		http.setDoOutput(true);
		try (OutputStream out = http.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Another client's connection to the XMPP stand-in, configured as ConnectionUtils configures the app's. */
	static XMPPConnection connect() throws XMPPException {
		ConnectionConfiguration config = new ConnectionConfiguration(MainApplication.SERVER_HOST, 5222, "203.0.113.10");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection xmpp = new XMPPConnection(config);
		xmpp.connect();
		return xmpp;
	}

	/** Another client logged in as the account (its own session, beside the app's), online. */
	static XMPPConnection other(Account account) throws Exception {
		for (int attempt = 0;; attempt++) {
			XMPPConnection xmpp = connect();
			try {
				xmpp.login(account.email, PASSWORD);
				return xmpp;
			} catch (XMPPException e) {
				// Smack 3 now and then misreads the stream restarted after SASL; a new connection logs in
				xmpp.disconnect();
				if (attempt == 2) {
					throw e;
				}
			}
		}
	}

	/** Makes two accounts friends (both subscriptions) from their own clients. */
	static void befriend(Account a, Account b) throws Exception {
		XMPPConnection ca = other(a), cb = other(b);
		try {
			send(ca, Presence.Type.subscribe, b.jid());
			waitFor(() -> entry(ca, b) != null);
			send(cb, Presence.Type.subscribed, a.jid());
			send(cb, Presence.Type.subscribe, a.jid());
			waitFor(() -> entry(ca, b) != null && entry(ca, b).getType() == ItemType.to);
			send(ca, Presence.Type.subscribed, b.jid());
			waitFor(() -> both(ca, b) && both(cb, a));
		} finally {
			ca.disconnect();
			cb.disconnect();
		}
	}

	/** Puts a friend into a roster group of the owner, from the owner's own client. */
	static void putInGroup(Account owner, Account friend, String group) throws Exception {
		XMPPConnection xmpp = other(owner);
		try {
			xmpp.getRoster().createGroup(group).addEntry(xmpp.getRoster().getEntry(friend.jid()));
		} finally {
			xmpp.disconnect();
		}
	}

	private static RosterEntry entry(XMPPConnection xmpp, Account contact) {
		return xmpp.getRoster().getEntry(contact.jid());
	}

	private static boolean both(XMPPConnection xmpp, Account contact) {
		RosterEntry entry = entry(xmpp, contact);
		return entry != null && entry.getType() == ItemType.both;
	}

	static void send(XMPPConnection xmpp, Presence.Type type, String to) {
		Presence presence = new Presence(type);
		presence.setTo(to);
		xmpp.sendPacket(presence);
	}

	/** Logs the app in as the account (ALoginActivity's call) and goes on as LoginActivity does: PrepareDateActivity, then the main screen with the ContactService it starts. */
	static CowayActivity enter(Account account) throws Exception {
		logIn(account);
		// the emulated device plays the message sounds (res/raw) as a one-second clip
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Activity prepare = open(PrepareDateActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PrepareDateActivity.class).putExtra("email", account.email));
		startContactService(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		waitFor(() -> shadowOf(prepare).peekNextStartedActivity() != null);
		Intent main = shadowOf(prepare).getNextStartedActivity();
		return open(CowayActivity.class, main);
	}

	/** Starts a screen with the intent its caller gives it; logOut closes it again. */
	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		screens.add(controller);
		return controller.get();
	}

	/** The app's XMPP login as ALoginActivity makes it, on the app's one connection. */
	static void logIn(Account account) throws Exception {
		for (int attempt = 0;; attempt++) {
			XMPPConnection xmpp = ConnectionUtils.getConnection();
			try {
				xmpp.login(account.email, PASSWORD);
				((MainApplication) RuntimeEnvironment.getApplication()).email = account.email;
				return;
			} catch (XMPPException e) {
				xmpp.disconnect();
				if (attempt == 2) {
					throw e;
				}
			}
		}
	}

	/** Creates and starts the ContactService an intent names, as the system would. */
	static ContactService startContactService(Intent intent) {
		assertNotNull(intent);
		assertTrue(intent.getComponent().getClassName().equals(ContactService.class.getName()));
		service = Robolectric.buildService(ContactService.class, intent).create().startCommand(0, 1);
		return service.get();
	}

	/** Leaves the app: its screens close (the main screen's onDestroy disconnects), then the service stops. */
	static void logOut() {
		for (int i = screens.size() - 1; i >= 0; i--) {
			screens.get(i).pause().stop().destroy();
		}
		screens.clear();
		ConnectionUtils.getConnection().disconnect();
		if (service != null) {
			service.destroy();
			service = null;
		}
	}

	/** Runs the main looper until the condition holds, while background HTTP/XMPP work finishes (at most 20 s). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("waited 20 s in vain", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}
}
