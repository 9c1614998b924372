// Stand-in for Openfire's presence plugin (HTTP 9090, /plugins/presence/status), answering from the Vysper stand-in.
package coway.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.vysper.xmpp.addressing.EntityImpl;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** GET or POST ?jid=<bare jid>&type=xml: an error presence for no account, unavailable when offline, else the presence. */
final class PresencePlugin {
	static final int PORT = 9090;

	static HttpServer start(Xmpp xmpp) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress(Main.HOST, PORT), 0);
		// The type parameter is never read, so every answer is XML, while Openfire's presence
		// plugin can also answer in other types such as text or an image.
		http.createContext("/plugins/presence/status", ex -> answer(ex, status(xmpp, param(ex, "jid"))));
		http.start();
		return http;
	}

	static String status(Xmpp xmpp, String jid) {
		if (jid == null || jid.isEmpty() || jid.indexOf('@') <= 0 || !xmpp.exists(jid))
			return "<presence type=\"error\" from=\"" + jid + "\"><error code=\"404\" type=\"cancel\">"
					+ "<item-not-found xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/></error></presence>";
		List<String> resources = xmpp.availableResources(EntityImpl.parseUnchecked(jid));
		if (resources.isEmpty())
			return "<presence type=\"unavailable\" from=\"" + jid + "\"><status>Unavailable</status></presence>";
		return "<presence id=\"" + Integer.toHexString(jid.hashCode()) + "\" from=\"" + jid + "/" + resources.get(0)
				+ "\"><priority>0</priority></presence>";
	}

	private static String param(HttpExchange ex, String name) {
		String query = ex.getRequestURI().getRawQuery();
		if (query == null) return null;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(name))
				return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
		}
		return null;
	}

	private static void answer(HttpExchange ex, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
