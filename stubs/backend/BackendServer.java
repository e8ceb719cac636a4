// Stand-in for the app's backend (app-backend.example) and its media host (server8.mp3quran.net), neither of
// which can be reached here: one small HTTP server on the loopback address. The app reaches it through the JVM's
// standard proxy settings, so the URLs in its code stay as written.
// - get_media_url.php?package=P answers the address of the media folder that this server serves itself;
// - any path ending in NNN.mp3 serves that file of the media folder with its length, or 404 when it is missing;
// - no_host.php and error_media_url.php reports are printed and kept.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackendServer {
	private final HttpServer server;
	private final File mediaFolder;
	private final List<String> reports = new CopyOnWriteArrayList<String>();

	private BackendServer(File mediaFolder) throws IOException {
		this.mediaFolder = mediaFolder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the server on a free loopback port and routes the JVM's HTTP traffic through it. */
	public static BackendServer startAsProxy(File mediaFolder) throws IOException {
		BackendServer backend = new BackendServer(mediaFolder);
		System.setProperty("http.proxyHost", backend.host());
		System.setProperty("http.proxyPort", String.valueOf(backend.port()));
		return backend;
	}

	public String host() {
		return server.getAddress().getHostString();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The no_host.php and error_media_url.php requests received so far, as path?query. */
	public List<String> reports() {
		return reports;
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		String query = exchange.getRequestURI().getQuery();
		if (name.equals("get_media_url.php")) {
			send(exchange, 200, ("http://" + host() + ":" + port() + "/media/").getBytes(StandardCharsets.UTF_8));
		} else if (name.equals("no_host.php") || name.equals("error_media_url.php")) {
			String report = name + (query == null ? "" : "?" + query);
			reports.add(report);
			System.out.println("backend: report " + report);
			send(exchange, 200, new byte[0]);
		} else if (name.matches("\\d{3}\\.mp3") && new File(mediaFolder, name).isFile()) {
			send(exchange, 200, Files.readAllBytes(new File(mediaFolder, name).toPath()));
		} else {
			send(exchange, 404, new byte[0]);
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
