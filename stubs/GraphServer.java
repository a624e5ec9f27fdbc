// Stand-in for the graph server that ServerComm talks to: a small working replacement, not the real
// server. It keeps every group's series in memory and serves only what ServerComm calls:
// POST <base>/<group>/<series> stores the posted JSON string, GET <base>/<group>/<series>[/<lastTime>]
// gives the points (after lastTime) as one line of JSON. Start: java stubs/GraphServer.java 8080
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class GraphServer {

	private static final String BASE = "/api/projetos/";

	record Point(long time, String data) {}

	private static final Map<String, List<Point>> series = new HashMap<>();
	private static long lastTime = 0L;

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext(BASE, GraphServer::handle);
		server.start();
	}

	private static synchronized void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().substring(BASE.length()).split("/");
		List<Point> points = series.computeIfAbsent(path[0] + "/" + path[1], k -> new ArrayList<>());
		String reply = "";
		if(exchange.getRequestMethod().equals("POST")) {
			// times in milliseconds that only grow, so no two points share one
			lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
			points.add(new Point(lastTime, new String(exchange.getRequestBody().readAllBytes())));
		} else {
			long after = path.length > 2 ? Long.parseLong(path[2]) : Long.MIN_VALUE;
			reply = points.stream().filter(p -> p.time() > after)
					.map(p -> "{\"time\":" + p.time() + ",\"data\":" + p.data() + "}")
					.collect(Collectors.joining(",", "[", "]\n"));
		}
		byte[] body = reply.getBytes();
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
