/*
 * Stand-in for the draw-results and prize-estimates servers (www.lottery-results.example and
 * www.lottery-app.example), which cannot be had here. It answers fetch_winning.php and
 * fetch_est.php from its own data file, read again on every request. The app reaches it through
 * the JVM's http.proxyHost and http.proxyPort settings, so no URL in the app changes.
 *
 * Start: java stubs/resultsserver/ResultsServer.java PORT [DATA_FILE]
 */
package resultsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResultsServer {

	public static final String DEFAULT_DATA_FILE = "stubs/resultsserver/draws.txt";

	public static HttpServer start(int port, final Path dataFile) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/fetch_winning.php", exchange -> {
			Map<String, String> query = query(exchange);
			reply(exchange, "text/plain", winningLine(readData(dataFile), query.get("gameType"), query.get("drawDate")));
		});
		server.createContext("/fetch_est.php", exchange -> reply(exchange, "text/html", estimatesPage(readData(dataFile))));
		server.start();
		return server;
	}

	/**
	 * The stored line of that game and draw date: gameType|drawDate|numbers and bonus|extra draws|
	 * prizes of levels 1 to 10|extra prizes. Without one, a line of one field with a message.
	 */
	static String winningLine(List<String> data, String gameType, String drawDate) {
		for (String line : data) {
			String[] fields = line.split("[|]");
			if (fields.length > 2 && fields[0].equals(gameType) && fields[1].equals(drawDate)) {
				return line;
			}
		}
		return "No winning numbers are known for " + gameType + " on " + drawDate + " yet.";
	}

	// an HTML page of the lines estimate|game|draw date|amount
	static String estimatesPage(List<String> data) {
		StringBuilder page = new StringBuilder("<h3>Prize Estimates</h3>");
		for (String line : data) {
			String[] fields = line.split("[|]");
			if (fields.length == 4 && "estimate".equals(fields[0])) {
				page.append("<p><b>").append(fields[1].toUpperCase()).append("</b> ").append(fields[2])
						.append(": ").append(fields[3]).append("</p>");
			}
		}
		return page.toString();
	}

	private static List<String> readData(Path dataFile) throws IOException {
		List<String> lines = Files.readAllLines(dataFile, StandardCharsets.UTF_8);
		lines.removeIf(line -> line.trim().isEmpty() || line.startsWith("#"));
		return lines;
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					query.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}

	private static void reply(HttpExchange exchange, String type, String body) throws IOException {
		byte[] bytes = (body + "\n").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		Path dataFile = Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA_FILE);
		start(port, dataFile);
		System.out.println("Results server on 127.0.0.1:" + port + " with " + dataFile);
	}
}
