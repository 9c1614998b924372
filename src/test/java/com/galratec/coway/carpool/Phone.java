package com.galratec.coway.carpool;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;

import com.galratec.coway.MainApplication;
import com.galratec.coway.asmack.commom.ConnectionUtils;

/**
 * The other party's phone: an account registered as the app registers one (backend myRegister, then XMPP
 * in-band registration), its own XMPP session, and the carpool commands its app sends and receives.
 */
final class Phone {
	static final String PREFIX = "coway.carpool.promise";
	/** How long a test waits for what the servers or the other phone do; a busy machine answers slowly. */
	static final int PATIENCE = 30000;

	static {
		SmackConfiguration.setPacketReplyTimeout(10000); // this phone's and the app's replies alike
	}

	final String email; // "$" form, the JID's node
	final String name;
	final String phoneNum;
	final String password = "secret1";
	private XMPPConnection xmpp;
	private final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();

	/** A new account; maxPassengers > 0 also gives it a car in use with that many seats. */
	Phone(String name, String phoneNum, int maxPassengers) throws Exception {
		this.email = name.toLowerCase() + UUID.randomUUID().toString().substring(0, 8) + "$carpool.test";
		this.name = name;
		this.phoneNum = phoneNum;
		JSONObject reg = post("myRegister", new JSONObject().put("email", email).put("password", password)
				.put("username", name).put("phoneNum", phoneNum).put("IDCardNum", "110101199001011234").put("sex", 0)
				.put("uploadBufferStr", ""));
		if (!reg.getBoolean("registerFlag")) {
			throw new IllegalStateException("myRegister refused " + email);
		}
		retried(() -> {
			XMPPConnection c = connection();
			try {
				c.connect();
				c.getAccountManager().createAccount(email, password);
			} finally {
				c.disconnect();
			}
		});
		if (maxPassengers > 0) {
			post("addACar", new JSONObject().put("email", email).put("carType", 0).put("carStyle", "Car")
					.put("plateNumber", "京A12345").put("carColor", 0).put("maxinumPassenger", maxPassengers)
					.put("carRemarks", "").put("useFlag", 1));
		}
	}

	/** The post-login information PrepareDateActivity hands to CowayActivity ("info"). */
	JSONObject info() throws Exception {
		return post("userInfor", new JSONObject().put("email", email));
	}

	/** Logs this account in on its own session and keeps every carpool command that reaches it. */
	Phone online() throws Exception {
		retried(() -> {
			xmpp = connection();
			xmpp.connect();
			try {
				xmpp.login(email, password);
			} catch (XMPPException e) {
				xmpp.disconnect();
				throw e;
			}
		});
		xmpp.getChatManager().addChatListener(new ChatManagerListener() {
			@Override
			public void chatCreated(Chat chat, boolean createdLocally) {
				chat.addMessageListener(new MessageListener() {
					@Override
					public void processMessage(Chat chat, Message message) {
						if (message.getBody() != null && message.getBody().startsWith(PREFIX)) {
							received.add(message.getFrom().split("/")[0] + " " + message.getBody().substring(PREFIX.length()));
						}
					}
				});
			}
		});
		return this;
	}

	/** Sends one command to the node "to", on a new chat, as BuildPairCodeMapActivity.carpool does. */
	void send(String to, String command) throws Exception {
		Chat chat = xmpp.getChatManager().createChat(to + "@203.0.113.10", null);
		Message message = new Message();
		message.setProperty("immessage.time", ConnectionUtils.getStringTime());
		message.setBody(PREFIX + command);
		chat.sendMessage(message);
	}

	/** The next command that reached this phone from "from"; null when none came in time. */
	String next(String from) throws Exception {
		String got = poll(PATIENCE);
		if (got == null) {
			return null;
		}
		if (!got.startsWith(from + "@")) {
			throw new AssertionError("command from someone else: " + got);
		}
		return got.substring(got.indexOf(' ') + 1);
	}

	/** What else reached this phone within a short while; null when nothing. */
	String nothingMore() throws Exception {
		return poll(1500);
	}

	/** Waits for a command while this app's main thread goes on with its work (it may be the one to answer). */
	private String poll(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		String got = received.poll();
		while (got == null && System.currentTimeMillis() < end) {
			Device.idle();
			got = received.poll(50, TimeUnit.MILLISECONDS);
		}
		return got;
	}

	/** Leaves the app as its exit does: the backend takes this user's demands offline, the XMPP session ends. */
	void close() throws Exception {
		post("exitSystem", new JSONObject().put("email", email));
		if (xmpp != null) {
			xmpp.disconnect();
		}
	}

	interface Step {
		void run() throws Exception;
	}

	/**
	 * An XMPP step tried up to three times on a fresh connection: now and then, on a busy machine, Smack 3.2.1 and
	 * the stand-in lose the stream at its restart (a second stream header reaches the reset parser) or a reply.
	 */
	static void retried(Step step) throws Exception {
		for (int attempt = 1;; attempt++) {
			try {
				step.run();
				return;
			} catch (XMPPException e) {
				if (attempt == 3) {
					throw e;
				}
			}
		}
	}

	private static XMPPConnection connection() {
		ConnectionConfiguration config = new ConnectionConfiguration(MainApplication.SERVER_HOST, 5222, "203.0.113.10");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setSASLAuthenticationEnabled(true);
		return new XMPPConnection(config);
	}

	/** One backend call as the app makes it: a JSON body POSTed to coway_server/servlet. */
	static JSONObject post(String servlet, JSONObject body) throws Exception {
		String answer = postRaw(servlet, body);
		return answer.startsWith("{") ? new JSONObject(answer) : new JSONObject().put("answer", answer);
	}

	static String postRaw(String servlet, JSONObject body) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL("http://" + MainApplication.SERVER_HOST
				+ ":8080/coway_server/" + servlet).openConnection();
		http.setDoOutput(true);
		http.setRequestMethod("POST");
		try (OutputStream out = http.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = http.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
