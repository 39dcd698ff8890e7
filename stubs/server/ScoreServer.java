// Stand-in for the game's score server, which is not part of this project: a small HTTP server on
// loopback. It takes the entries that GameCanvas.fetchHighScore sends, keeps them in memory and
// answers with the rank of the sent time among all times sent (1 = fastest). The game reaches it
// through the JVM's proxy setting. Run: java stubs/server/ScoreServer.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class ScoreServer {

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
		System.out.println("score server on 127.0.0.1:" + args[0]);
	}

	public static HttpServer start(int port) throws IOException {
		final List<Integer> times = new ArrayList<Integer>();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String query = exchange.getRequestURI().getRawQuery();
				// Fields: game;name;time;phone;language
				String[] fields = decode(query.substring(query.indexOf("a=") + 2)).split(";");
				int time = Integer.parseInt(fields[2]);
				int rank = 1;
				synchronized (times) {
					times.add(time);
					for (int other : times) {
						if (other < time) {
							++rank;
						}
					}
				}
				System.out.println("score " + fields[1] + " " + time + " s: rank " + rank);
				byte[] body = ("rank " + rank).getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		return server;
	}

	/**
	 * Undoes the entry's encoding: "0x" and two hex digits a character, each character XORed with
	 * the previous plain one (the first with the length).
	 */
	static String decode(String hex) {
		int length = (hex.length() - 2) / 2;
		StringBuilder plain = new StringBuilder();
		int previous = length;
		for (int i = 0; i < length; ++i) {
			int c = Integer.parseInt(hex.substring(2 + 2 * i, 4 + 2 * i), 16) ^ (previous & 0xFF);
			plain.append((char) c);
			previous = c;
		}
		return plain.toString();
	}
}
