// Stand-in for the price API (GET /data/price?fsym=F&tsyms=T answers {"T":price}), which this
// machine cannot reach: an HTTP server on 127.0.0.1 at a free port that answers from its own table.
// Each code's value is kept in one common unit, so F in T is value(F) / value(T). An unknown code
// gets an error object that has no T key.
package priceapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PriceServer {
	private final Map<String, Double> values = new ConcurrentHashMap<>();
	private final HttpServer server;

	public PriceServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/data/price", this::answer);
		server.start();
	}

	/** Sets a code's value in the common unit. */
	public void setPrice(String code, double value) {
		values.put(code, value);
	}

	/** The base address, as the app's "api" setting takes it. */
	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String body;
		Double from = values.get(query.get("fsym"));
		if (from == null || query.get("tsyms") == null) {
			body = error("There is no data for the symbol " + query.get("fsym") + " .");
		} else {
			StringBuilder sb = new StringBuilder();
			for (String to : query.get("tsyms").split(",")) {
				Double toValue = values.get(to);
				if (toValue != null) {
					sb.append(sb.length() == 0 ? "{" : ",").append('"').append(to).append("\":").append(from / toValue);
				}
			}
			body = sb.length() == 0 ? error("There is no data for any of the target symbols.") : sb.append('}').toString();
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String error(String message) {
		return "{\"Response\":\"Error\",\"Message\":\"" + message.replace("\"", "'") + "\"}";
	}
}
