/*
 * Makes sure the three servers are reachable before a test needs them. If a probe of every port
 * succeeds, nothing is started. Otherwise one Maven child process is launched and polled until all
 * ports accept connections, and the call fails if the process dies or 180 s pass.
 */
package com.galratec.coway;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the server stand-ins of stubs/server (XMPP 5222, presence 9090, coway_server 8080) on the test host
 * MainApplication.SERVER_HOST, once for the test JVM, unless they already listen there.
 */
public final class StandIns {
	private static final int[] PORTS = { 8080, 5222, 9090 };

	/**
	 * Because this is synchronized, a second caller waits until the first has finished, then sees
	 * every port listening and returns.
	 */
	public static synchronized void start() throws Exception {
		if (allListening()) {
			return;
		}
		File log = new File("target/stand-ins.log");
		final Process process = new ProcessBuilder("mvn", "-q", "-B", "-f", "stubs/server/pom.xml", "compile",
				"exec:java", "-Dcoway.host=" + MainApplication.SERVER_HOST)
				.redirectErrorStream(true).redirectOutput(log).start();
		// The hook kills the child process when the test JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		long end = System.currentTimeMillis() + 180000;
		while (!allListening()) {
			// A dead process fails the call at once rather than waiting out the full 180 s.
			if (!process.isAlive() || System.currentTimeMillis() > end) {
				throw new IllegalStateException("the stand-ins did not start: see " + log);
			}
			Thread.sleep(250);
		}
	}

	private static boolean allListening() {
		for (int port : PORTS) {
			try (Socket socket = new Socket()) {
				// Each port gets 500 ms; the first refusal or timeout makes the whole check false.
				socket.connect(new InetSocketAddress(MainApplication.SERVER_HOST, port), 500);
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}
}
