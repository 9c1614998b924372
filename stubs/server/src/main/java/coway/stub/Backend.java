// Stand-in for the coway_server web application (HTTP 8080, /coway_server/<servlet>): a table of servlets over Store.
package coway.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** POST of a JSON body to a servlet answers JSON; GET serves the files of the stand-in's folder. */
final class Backend {
	static final int PORT = 8080;
	static final String ROOT = "/coway_server/";

	/** One servlet: the request's JSON object in, a JSONObject, JSONArray or bare string out. */
	interface Servlet {
		Object serve(JSONObject request) throws Exception;
	}

	static HttpServer start(Store store, Path files) throws IOException {
		Map<String, Servlet> servlets = new HashMap<>();
		AccountServlets.register(servlets, store);
		BlogServlets.register(servlets, store);
		CarpoolServlets.register(servlets, store);
		HttpServer http = HttpServer.create(new InetSocketAddress(Main.HOST, PORT), 0);
		http.setExecutor(Executors.newFixedThreadPool(4));
		http.createContext(ROOT, ex -> {
			try {
				String name = ex.getRequestURI().getPath().substring(ROOT.length());
				Servlet servlet = servlets.get(name);
				if ("POST".equals(ex.getRequestMethod()) && servlet != null) {
					String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
					JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
					Object answer;
					synchronized (store) {
						answer = servlet.serve(request);
					}
					send(ex, 200, "application/json;charset=UTF-8", String.valueOf(answer).getBytes(StandardCharsets.UTF_8));
				} else if ("GET".equals(ex.getRequestMethod()) && name.matches("[\\w.-]+")
						&& Files.isRegularFile(files.resolve(name))) {
					send(ex, 200, name.endsWith(".apk") ? "application/vnd.android.package-archive"
							: "application/json;charset=UTF-8", Files.readAllBytes(files.resolve(name)));
				} else {
					send(ex, 404, "text/plain;charset=UTF-8", ("no " + name).getBytes(StandardCharsets.UTF_8));
				}
			} catch (Exception e) {
				e.printStackTrace();
				send(ex, 500, "text/plain;charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		});
		http.start();
		return http;
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
