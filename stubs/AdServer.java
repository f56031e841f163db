// Stand-in for the ad server, an outside ad service that is not rebuilt here. It listens on
// localhost, answers getapps.php with the catalogue file as it is on disk, serves the files beside
// it (the icons), answers index.php, and prints and keeps each stats event posted to statsproc.php.
// Run: java stubs/AdServer.java stubs/catalogue.json 8080
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdServer {
	/** One line per stats event: action, userid and packagename. */
	public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private final File m_catalogue;
	private final HttpServer m_server;

	public AdServer(File catalogue, int port) throws IOException {
		m_catalogue = catalogue.getAbsoluteFile();
		m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		m_server.createContext("/", this::handle);
		m_server.start();
	}

	/** The address that the library's setServer takes. */
	public String url() {
		return "http://127.0.0.1:" + m_server.getAddress().getPort() + "/";
	}

	public void stop() {
		m_server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = new byte[0];
		int status = 200;
		if (path.equals("/getapps.php")) {
			body = Files.readAllBytes(m_catalogue.toPath());
		} else if (path.equals("/statsproc.php")) {
			Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String event = form.get("action") + " " + form.get("userid") + " " + form.get("packagename");
			events.add(event);
			System.out.println("event: " + event);
		} else if (!path.equals("/index.php")) {
			File file = new File(m_catalogue.getParentFile(), path);
			if (file.isFile()) body = Files.readAllBytes(file.toPath());
			else status = 404;
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static Map<String, String> form(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	public static void main(String[] args) throws IOException {
		AdServer server = new AdServer(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("Ad server stand-in at " + server.url() + " serving " + args[0]);
	}
}
