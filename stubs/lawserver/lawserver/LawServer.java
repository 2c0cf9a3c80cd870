/*
 * Stand-in for the app's law server (http://www.vademecum-app.example/leis/), which can't be had
 * here. It serves the law files of a folder, records the download statistics the app reports
 * (GET /leis/estatistica?id=N) and answers this week's most downloaded laws from what it recorded
 * (GET /leis/semana: ids, most downloaded first, separated by spaces). The app reaches it through
 * the JVM's proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so the host it names
 * is kept in the request and only the path matters here.
 * Run alone: java stubs/lawserver/lawserver/LawServer.java PORT stubs/lawserver/leis
 */
package lawserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class LawServer {
	private static final long WEEK = 7L * 24 * 60 * 60 * 1000;
	private static final Map<Integer, LawServer> running = new HashMap<Integer, LawServer>();

	private final File dir;
	/** Download times of each law id, in the order the ids were first reported. */
	private final Map<Long, List<Long>> downloads = new LinkedHashMap<Long, List<Long>>();

	private LawServer(File dir) {
		this.dir = dir;
	}

	/** Starts a server on the port, or returns the one already running there. */
	public static synchronized LawServer start(int port, File dir) {
		LawServer server = running.get(port);
		if (server == null) {
			server = new LawServer(dir);
			try {
				HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
				final LawServer handler = server;
				http.createContext("/", exchange -> handler.handle(exchange));
				http.setExecutor(Executors.newCachedThreadPool());
				http.start();
			} catch (IOException e) {
				throw new IllegalStateException("law server: port " + port, e);
			}
			running.put(port, server);
		}
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		if (path.equals("/leis/semana")) {
			reply(exchange, 200, weekLaws().getBytes("UTF-8"), "text/plain");
		} else if (path.equals("/leis/estatistica") && query != null && query.matches("id=\\d+")) {
			record(Long.parseLong(query.substring(3)));
			reply(exchange, 200, "ok".getBytes("UTF-8"), "text/plain");
		} else {
			String name = path.startsWith("/leis/") ? path.substring(6) : "";
			File file = new File(dir, name);
			if (name.isEmpty() || name.contains("/") || !file.isFile())
				reply(exchange, 404, "not found".getBytes("UTF-8"), "text/plain");
			else
				reply(exchange, 200, Files.readAllBytes(file.toPath()), "text/html; charset=ISO-8859-1");
		}
	}

	private synchronized void record(long id) {
		List<Long> times = downloads.get(id);
		if (times == null) {
			times = new ArrayList<Long>();
			downloads.put(id, times);
		}
		times.add(System.currentTimeMillis());
	}

	/** Ids downloaded in the last seven days, most downloads first (ties: first reported first). */
	synchronized String weekLaws() {
		final Map<Long, Integer> counts = new LinkedHashMap<Long, Integer>();
		long since = System.currentTimeMillis() - WEEK;
		for (Map.Entry<Long, List<Long>> e : downloads.entrySet()) {
			int n = 0;
			for (long t : e.getValue())
				if (t >= since)
					n++;
			if (n > 0)
				counts.put(e.getKey(), n);
		}
		List<Long> ids = new ArrayList<Long>(counts.keySet());
		ids.sort((a, b) -> counts.get(b) - counts.get(a));
		StringBuilder sb = new StringBuilder();
		for (Long id : ids)
			sb.append(sb.length() > 0 ? " " : "").append(id);
		return sb.toString();
	}

	private static void reply(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("law server on 127.0.0.1:" + args[0] + " serving " + args[1]);
	}
}
