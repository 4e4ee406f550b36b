/*
 * Stand-in for the door's web API server, which can't be had here. Plain JDK; run it with
 *   java stubs/door/DoorApi.java PORT STATE MINUTES
 * STATE is 1 (open) or 0 (closed), MINUTES how long ago the door last changed.
 * GET /api/dooropen.php answers {"state":S,"minute":M}, M counted from the change time at each
 * request; a POST of 0 or 1 to it sets the state and the change time to now.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class DoorApi {

	static volatile int state;
	static volatile long changedAt;

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		state = Integer.parseInt(args[1]);
		changedAt = System.currentTimeMillis() - Long.parseLong(args[2]) * 60000;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/dooropen.php", DoorApi::handle);
		server.start();
		System.out.println("Door API on port " + port + ": state " + state + ", changed " + args[2] + " minutes ago");
	}

	static void handle(HttpExchange exchange) throws IOException {
		if ("POST".equals(exchange.getRequestMethod())) {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
			if (!body.equals("0") && !body.equals("1")) {
				reply(exchange, 400, "state must be 0 or 1");
				return;
			}
			state = Integer.parseInt(body);
			changedAt = System.currentTimeMillis();
		}
		long minutes = (System.currentTimeMillis() - changedAt) / 60000;
		reply(exchange, 200, "{\"state\":" + state + ",\"minute\":" + minutes + "}");
	}

	static void reply(HttpExchange exchange, int status, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
