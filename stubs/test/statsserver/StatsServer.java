/*
 * Stand-in for the stats server, which can't be had here: a small working replacement on the
 * JDK's HTTP server, bound to loopback on a free port, for the example and the tests. The
 * consent path answers "1" while it allows collection and "0" while it refuses. The post path
 * splits the postTimerData field into records and their fields, keeps them and answers "1"; it
 * answers "0" when the body holds no record or while it refuses. useAsProxy() routes the JVM's
 * HTTP requests, those for the stats host among them, to it.
 */
package statsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class StatsServer {
	private final HttpServer server;
	private volatile boolean allow;
	private final AtomicInteger consentAsks = new AtomicInteger();
	private final AtomicInteger posts = new AtomicInteger();
	private final List<String[]> records = new CopyOnWriteArrayList<>();

	public StatsServer(boolean allow) throws IOException {
		this.allow = allow;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/md/LS", exchange -> {
			consentAsks.incrementAndGet();
			reply(exchange, this.allow ? "1" : "0");
		});
		server.createContext("/md/Android/", exchange -> {
			int stored = 0;
			for (String field : read(exchange).split("&")) {
				String[] pair = field.split("=", 2);
				if (this.allow && pair.length == 2 && pair[0].equals("postTimerData")) {
					for (String record : URLDecoder.decode(pair[1], "UTF-8").split(";")) {
						if (!record.isEmpty()) {
							records.add(record.split("\\|", -1));
							stored++;
						}
					}
				}
			}
			posts.incrementAndGet();
			reply(exchange, stored > 0 ? "1" : "0");
		});
		server.start();
	}

	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void setAllow(boolean allow) {
		this.allow = allow;
	}

	public int consentAsks() {
		return consentAsks.get();
	}

	public int posts() {
		return posts.get();
	}

	/** Each record received, as userid, device, session, active, page, "", action, remark, time. */
	public List<String[]> records() {
		return records;
	}

	public void stop() {
		server.stop(0);
	}

	private static String read(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
	}

	private static void reply(HttpExchange exchange, String text) throws IOException {
		byte[] bytes = text.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
