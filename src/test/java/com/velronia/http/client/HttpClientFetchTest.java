/*
 * Checks the client against a local HTTP server. The static fetches must return the same page as
 * text and as bytes. An instance client must send, on its next request, the cookie that an earlier
 * response set. Each test stops its server in a finally block.
 */
package com.velronia.http.client;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class HttpClientFetchTest {

	@Test
	public void fetchesTextAndBytes() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		byte[] page = "hello over http".getBytes(StandardCharsets.UTF_8);
		server.createContext("/page", ex -> {
			// A fixed length makes the server send a Content-Length, so the client reads the body
			// up to that length.
			ex.sendResponseHeaders(200, page.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(page);
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page";
			assertEquals("hello over http", HttpClient.fetchText(url));
			assertEquals("hello over http", new String(HttpClient.fetchBytes(url), StandardCharsets.UTF_8));
		} finally {
			server.stop(0);
		}
	}

	/** A cookie that the first answer sets goes with the client's next request. */
	@Test
	public void sendsTheCookieOfAnEarlierAnswer() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/login", ex -> {
			ex.getResponseHeaders().add("Set-Cookie", "sid=42; Path=/");
			// Length -1 sends no body, as a 204 response carries none.
			ex.sendResponseHeaders(204, -1);
			ex.close();
		});
		server.createContext("/home", ex -> {
			byte[] page = "welcome".getBytes(StandardCharsets.UTF_8);
			// Answers 403 unless the Cookie header is exactly sid=42. The body welcome is only
			// accepted when the client kept the cookie from /login and sent nothing besides it.
			ex.sendResponseHeaders("sid=42".equals(ex.getRequestHeaders().getFirst("Cookie")) ? 200 : 403, page.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(page);
			}
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			// Both requests go through this one instance, because the cookie has to survive from
			// the first fetch to the second.
			HttpClient client = new HttpClient(5000);
			client.fetch(base + "/login");
			assertEquals("welcome", client.fetch(base + "/home"));
		} finally {
			server.stop(0);
		}
	}
}
