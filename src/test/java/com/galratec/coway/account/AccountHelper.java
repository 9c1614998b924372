package com.galratec.coway.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galratec.coway.MainApplication;
import com.galratec.coway.asmack.commom.ConnectionUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONObject;

/** The account tests' few helpers: fresh accounts made the way Register makes them, and waiting for background work. */
final class AccountHelper {
	static final String PASSWORD = "secret77";

	private AccountHelper() {
	}

	/** A fresh e-mail for one test (the stand-in keeps its accounts for the run). */
	static String newEmail(String who) {
		return who + Integer.toString(new Random().nextInt(1 << 30), 36) + "@example.com";
	}

	/** Registers as Register does: myRegister on the backend, then the XMPP account by in-band registration. */
	static void register(String email, String userName) throws Exception {
		String node = email.replace("@", "$");
		post("myRegister", new JSONObject().put("email", node).put("password", PASSWORD).put("username", userName)
				.put("phoneNum", "13800000000").put("IDCardNum", "110101199001011234").put("sex", 0)
				.put("uploadBufferStr", ""));
		XMPPConnection xmpp = connect();
		xmpp.getAccountManager().createAccount(node, PASSWORD);
		xmpp.disconnect();
	}

	/** Ends the app's XMPP session if a test left it logged in (the shared connection outlives the test). */
	static void logOut() {
		XMPPConnection xmpp = ConnectionUtils.getConnection();
		if (xmpp.isAuthenticated()) {
			xmpp.disconnect();
		}
	}

	/** A second client's connection to the XMPP stand-in, as ConnectionUtils configures its own. */
	static XMPPConnection connect() throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration(MainApplication.SERVER_HOST, 5222, "203.0.113.10");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection xmpp = new XMPPConnection(config);
		xmpp.connect();
		return xmpp;
	}

	/** POSTs a JSON body to a coway_server servlet and reads the answer, as the app's AsyncHandle does. */
	static String post(String servlet, JSONObject body) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(
				"http://" + MainApplication.SERVER_HOST + ":8080/coway_server/" + servlet).openConnection();
		http.setDoOutput(true);
		try (OutputStream out = http.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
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
