/*
 * Stand-in for the game's pay server: on 127.0.0.1:8091 it prints each pay report that it gets
 * and answers {"code":0}. stubs/hosts points the host in FyPay's urlBase here.
 * Start it with: java stubs/java/payserver/PayServer.java
 */
package payserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

public class PayServer {
	public static HttpServer start(String answer, Consumer<String> onReport)
			throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(
				"127.0.0.1", 8091), 0);
		server.createContext("/gameoss/user_recharge.jsp", exchange -> {
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
			onReport.accept(exchange.getRequestURI().getRawQuery());
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start("{\"code\":0}", System.out::println);
		System.out.println("pay server on 127.0.0.1:8091");
	}
}
