// Stand-in for the app's own web site (www.nordvale-apps.example), which can't be had here.
// A small HTTP server on loopback that the app reaches through the JVM's proxy setting
// (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>), so the addresses in the code stay.
// It serves: the home page (200, for the about box's ping); utility/searchimages.php?q=...,
// one image address per line for the images in its folder whose file names hold every word of
// q, ignoring case; those images under images/; and the activation page, which always refuses.
// Start: java stubs/site/java/sitestandin/SiteStandIn.java [port] [images folder]
package sitestandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

public class SiteStandIn {
	public static final String SITE = "http://www.nordvale-apps.example/";

	private final HttpServer server;
	private final File images;

	public SiteStandIn(int port, File images) throws IOException {
		this.images = images;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {return server.getAddress().getPort();}

	public void stop() {server.stop(0);}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/utility/searchimages.php")) {
			reply(exchange, 200, searchImages(query(exchange, "q")).getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/images/") && new File(images, path.substring(8)).isFile()) {
			reply(exchange, 200, Files.readAllBytes(new File(images, path.substring(8)).toPath()));
		} else if (path.equals("/activate.php")) {
			reply(exchange, 200, "no".getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/")) {
			reply(exchange, 200, "<html><body>Music Player for Pad</body></html>".getBytes(StandardCharsets.UTF_8));
		} else {
			reply(exchange, 404, new byte[0]);
		}
	}

	private String searchImages(String q) {
		String[] words = q.toLowerCase(Locale.ROOT).trim().split("\\s+");
		String[] names = images.list();
		if (names == null || q.trim().isEmpty()) return "";
		Arrays.sort(names);
		StringBuilder lines = new StringBuilder();
		for (String name : names) {
			String lower = name.toLowerCase(Locale.ROOT);
			if (Arrays.stream(words).allMatch(lower::contains)) lines.append(SITE).append("images/").append(name).append('\n');
		}
		return lines.toString();
	}

	private static String query(HttpExchange exchange, String key) {
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw == null) return "";
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(key)) return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
		}
		return "";
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {out.write(body);}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File images = new File(args.length > 1 ? args[1] : "stubs/site/images");
		SiteStandIn site = new SiteStandIn(port, images);
		System.out.println("Site stand-in on 127.0.0.1:" + site.port() + ", images from " + images.getAbsolutePath());
	}
}
