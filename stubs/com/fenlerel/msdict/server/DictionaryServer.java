// Stand-in for the dictionary download server, which this build does not have: it answers over
// HTTP on this machine (the JDK's HttpServer) at a free port that start() writes into the setting
// "dictionary.server"; the app's DownloadService and UpdateCheckTask reach it there.
package com.fenlerel.msdict.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

/**
 * Serves each sample dictionary (src/main/assets/dictionaries/KEY) as the database the app
 * downloads, its HEADER, REC_0 and REC_1 one after another, at the paths its HEADER names
 * ("/dictionaries/KEY", with "Range: bytes=n-" for a resumed download, and
 * "/dictionaries/KEY?timestamp..." answering with the header X-MSDict-Timestamp). start() points
 * the setting "dictionary.server" at it.
 */
public class DictionaryServer {

	/** The requests received, as "METHOD path?query range". */
	public final List<String> requests = new ArrayList<>();

	/** The database's date on the server. */
	public Date timestamp = new Date(0);

	/** Bytes sent at a time, and the pause after each, to make a download take a while. */
	public int chunk = 1 << 16;

	public long pause;

	private final Map<String, byte[]> databases = new HashMap<>();

	private HttpServer server;

	public DictionaryServer() throws IOException {
		for (File folder : new File("src/main/assets/dictionaries").listFiles()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (String name : new String[] { "HEADER", "REC_0", "REC_1" })
				bytes.write(Files.readAllBytes(new File(folder, name).toPath()));
			databases.put(folder.getName(), bytes.toByteArray());
		}
	}

	public byte[] getDatabase(String key) {
		return databases.get(key);
	}

	public DictionaryServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/dictionaries/", this::answer);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.setProperty("dictionary.server", "http://localhost:" + server.getAddress().getPort());
		return this;
	}

	public void stop() {
		server.stop(0);
		System.clearProperty("dictionary.server");
	}

	private void answer(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String range = exchange.getRequestHeaders().getFirst("Range");
		synchronized (requests) {
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (range != null ? " " + range : ""));
		}
		byte[] database = databases.get(exchange.getRequestURI().getPath().substring("/dictionaries/".length()));
		try (OutputStream out = exchange.getResponseBody()) {
			if (database == null) {
				exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
				return;
			}
			if (query != null && query.startsWith("timestamp")) {
				SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US);
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				exchange.getResponseHeaders().set("X-MSDict-Timestamp", format.format(timestamp));
				exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, -1);
				return;
			}
			int from = range != null ? Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1")) : 0;
			if (from > 0)
				exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (database.length - 1) + "/" + database.length);
			exchange.sendResponseHeaders(from > 0 ? HttpURLConnection.HTTP_PARTIAL : HttpURLConnection.HTTP_OK, database.length - from);
			for (int at = from; at < database.length; at += chunk) {
				out.write(database, at, Math.min(chunk, database.length - at));
				out.flush();
				Thread.sleep(pause);
			}
		} catch (IOException | InterruptedException ex) {
			// the app hung up: a pause, or only the headers were wanted
		}
	}
}
