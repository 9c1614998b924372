/*
 * Runs a JDK HttpServer on a fixed loopback address and answers each request from a function the
 * test supplies. The app's server host is switched to that address from construction until close.
 * Use it in try-with-resources so the host is restored even when an assertion fails.
 */
package com.galratec.coway;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

/**
 * A backend of a test's own, on a loopback address where the stand-ins do not listen: each request gets the answer
 * the function gives its servlet's name (the path below the context), or, where it gives null, a dropped connection.
 * The app is pointed at it (MainApplication.SERVER_HOST) until it is closed.
 */
public final class ScriptedBackend implements AutoCloseable {
	private static final String HOST = "127.0.0.23";
	private final HttpServer server;
	/**
	 * This is captured before the constructor changes SERVER_HOST, so close restores whatever host
	 * was set before.
	 */
	private final String host = MainApplication.SERVER_HOST;

	public ScriptedBackend(Function<String, String> answers) throws IOException {
		// Port 8080 and this context match the base URL that TestSupport.post builds.
		this(8080, "/coway_server/", answers);
	}

	public ScriptedBackend(int port, String context, Function<String, String> answers) throws IOException {
		server = HttpServer.create(new InetSocketAddress(HOST, port), 0);
		server.createContext(context, exchange -> {
			// Example: the path "/coway_server/login" under the context "/coway_server/" yields
			// "login".
			String answer = answers.apply(exchange.getRequestURI().getPath().substring(context.length()));
			if (answer != null) {
				byte[] body = answer.getBytes(StandardCharsets.UTF_8);
				// The exact length is sent, so the client reads a fixed-length body.
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			// When the answer is null, closing without sending headers leaves the client with a
			// dropped connection.
			exchange.close();
		});
		server.start();
		// The host is switched only after start, so the app is never pointed at an address that is
		// not yet listening.
		MainApplication.SERVER_HOST = HOST;
	}

	@Override
	public void close() {
		MainApplication.SERVER_HOST = host;
		// stop(0) returns without waiting for exchanges still in progress.
		server.stop(0);
	}
}
