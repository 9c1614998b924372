// Stand-in launcher for the app's servers: XMPP (5222), presence plugin (9090) and coway_server (8080), on 127.0.0.1 (or -Dcoway.host).
package coway.stub;

import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import com.sun.net.httpserver.HttpServer;

/** Runs until SIGTERM; args[0] is the folder of the static files (version.xml, coway.apk). */
public final class Main {
	/** The loopback address to listen on (system property coway.host, as the app's own setting). */
	static final String HOST = System.getProperty("coway.host", "127.0.0.1");

	public static void main(String[] args) throws Exception {
		Path files = Path.of(args.length > 0 ? args[0] : "stubs/server/files");
		Xmpp xmpp = new Xmpp();
		xmpp.start();
		HttpServer presence = PresencePlugin.start(xmpp);
		HttpServer backend = Backend.start(new Store(xmpp.accounts, files), files);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			backend.stop(0);
			presence.stop(0);
			xmpp.stop();
		}));
		System.out.println("coway stand-in servers listening: xmpp " + HOST + ":" + Xmpp.PORT + " (service "
				+ Xmpp.SERVICE + "), presence " + HOST + ":" + PresencePlugin.PORT + ", coway_server " + HOST + ":"
				+ Backend.PORT);
		new CountDownLatch(1).await();
	}
}
