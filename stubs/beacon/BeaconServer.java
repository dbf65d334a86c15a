// Stand-in for the Corona beacon server, which can't be had here: an HTTP server on 127.0.0.1 that
// answers each POST with 200 and prints its body as one line.
// Run: java stubs/beacon/BeaconServer.java PORT
package beacon;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

public class BeaconServer {

	/** Starts the server on port (0: any free one); each report's body goes to out as one line. */
	public static HttpServer start(int port, Consumer<String> out) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			out.accept(body.replaceAll("\\s*\\R\\s*", " "));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), System.out::println);
		System.out.println("beacon listening on 127.0.0.1:" + args[0]);
	}
}
