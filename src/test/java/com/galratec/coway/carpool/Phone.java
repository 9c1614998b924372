/*
 * Plays the other account's phone outside the app. The constructor registers the account through
 * the backend and may give it a car; online opens a separate XMPP session whose listener queues
 * every carpool command that reaches it, and send, next and nothingMore talk to the device through
 * that session and queue. Commands travel as message bodies that begin with PREFIX, and the queue
 * holds them as "sender-JID command" so next can check the sender and strip both. online must come
 * before send, since xmpp is null until then, and before anything can be queued for next.
 */
package com.galratec.coway.carpool;

import static com.galratec.coway.TestSupport.post;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;

import com.galratec.coway.TestSupport;
import com.galratec.coway.asmack.commom.ConnectionUtils;

/**
 * The other party's phone: an account registered as the app registers one, its own XMPP session, and the carpool
 * commands its app sends and receives.
 */
final class Phone {
	/**
	 * send adds this to every body and the listener drops bodies without it: the body PREFIX +
	 * "coway.carpool.yes" is queued as "coway.carpool.yes".
	 */
	static final String PREFIX = "coway.carpool.promise";

	final String email; // "$" form, the JID's node
	final String name;
	final String phoneNum;
	private XMPPConnection xmpp;
	/**
	 * Filled by the XMPP listener's thread and drained by poll on the test thread; a
	 * LinkedBlockingQueue is safe across threads.
	 */
	private final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();

	/** A new account; maxPassengers > 0 also gives it a car in use with that many seats. */
	Phone(String name, String phoneNum, int maxPassengers) throws Exception {
		// register returns the "$" form, which is then used as this account's identity everywhere.
		this.email = TestSupport.register(TestSupport.newEmail(name.toLowerCase()), name, 0, phoneNum);
		this.name = name;
		this.phoneNum = phoneNum;
		// The car gets maxPassengers seats and is marked in use with useFlag 1.
		if (maxPassengers > 0) {
			post("addACar", new JSONObject().put("email", email).put("carType", 0).put("carStyle", "Car")
					.put("plateNumber", "京A12345").put("carColor", 0).put("maxinumPassenger", maxPassengers)
					.put("carRemarks", "").put("useFlag", 1));
		}
	}

	/** Logs this account in on its own session and keeps every carpool command that reaches it. */
	Phone online() throws Exception {
		xmpp = TestSupport.otherClient(email);
		// The listener is added to every new chat, opened here or by the other side, so commands
		// on chats the device opens are caught too.
		xmpp.getChatManager().addChatListener(new ChatManagerListener() {
			@Override
			public void chatCreated(Chat chat, boolean createdLocally) {
				chat.addMessageListener(new MessageListener() {
					@Override
					public void processMessage(Chat chat, Message message) {
						if (message.getBody() != null && message.getBody().startsWith(PREFIX)) {
							// The resource after "/" is dropped, so "node@host/res" is queued as
							// "node@host", then a space and the command without PREFIX.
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
		// A new chat for each command, addressed by node; no listener is attached here, since
		// incoming commands reach the chat listener added in online.
		Chat chat = xmpp.getChatManager().createChat(to + "@203.0.113.10", null);
		Message message = new Message();
		// Each message carries a timestamp property from ConnectionUtils.getStringTime.
		message.setProperty("immessage.time", ConnectionUtils.getStringTime());
		message.setBody(PREFIX + command);
		chat.sendMessage(message);
	}

	/** The next command that reached this phone from "from"; null when none came in 20 s. */
	String next(String from) throws Exception {
		String got = poll(20000);
		if (got == null) {
			return null;
		}
		// The "@" after the node keeps a node that is a prefix of another from matching.
		if (!got.startsWith(from + "@")) {
			throw new AssertionError("command from someone else: " + got);
		}
		// Everything after the first space, so a command may itself contain spaces.
		return got.substring(got.indexOf(' ') + 1);
	}

	/** What else reached this phone within a short while; null when nothing. */
	String nothingMore() throws Exception {
		// A shorter 1.5 s wait, returning whatever came from anyone without checking the sender.
		return poll(1500);
	}

	/** Waits for a command while this app's main thread goes on with its work (it may be the one to answer). */
	private String poll(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// Checked once without waiting, so a queued command is returned at once even when millis
		// is 0.
		String got = received.poll();
		while (got == null && System.currentTimeMillis() < end) {
			// Runs the device's main looper between 50 ms polls, since the device may send only
			// after its posted work has run; without this, next could wait out its full 20 s.
			Device.idle();
			got = received.poll(50, TimeUnit.MILLISECONDS);
		}
		return got;
	}

	/** Leaves the app as its exit does: the backend takes this user's demands offline, the XMPP session ends. */
	void close() throws Exception {
		// exitSystem is posted even if this account never went online; only the session end needs
		// xmpp.
		post("exitSystem", new JSONObject().put("email", email));
		if (xmpp != null) {
			TestSupport.disconnect(xmpp);
		}
	}
}
