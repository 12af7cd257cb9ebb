/*
 * Starts the inbound listener on a free loopback port with a console messenger, then connects as a
 * client and checks the greeting and the session log. Log lines reach the test through the
 * broadcaster's onError callback, which fills a blocking queue that the test reads with
 * five-second waits. The first logged line must name the client's address and the next the line it
 * sent.
 */
package com.velronia.license.core;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The inbound listener on loopback: a client session greets with this host's name, and the session log it
 * broadcasts names the client's address and each line the client sends.
 */
public class SocketServerTest {

	@Test
	public void greetsWithTheHostNameAndLogsTheClientsLines() throws Exception {
		final BlockingQueue<String> log = new LinkedBlockingQueue<String>();
		// The listener joins the shared broadcaster and is not removed here, so it stays
		// registered for the rest of the JVM's life.
		Broadcaster.getInstance().addListener(new MessageListener() {
			public void onInfo(String s) {
			}

			public void onError(String s) {
				log.add(s);
			}
		});
		int port;
		// The probe socket only finds a free port number; it is closed before the server binds
		// that port.
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = probe.getLocalPort();
		}
		SocketServer server = new SocketServer();
		assertTrue(server.start(port, "127.0.0.1", new ConsoleMessenger()));
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(5000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			String greeting = in.readLine();
			assertTrue(greeting, greeting.contains(InetAddress.getLocalHost().getHostName()));
			// The CRLF is written explicitly, because println would add the platform's line
			// separator instead.
			out.print("HELO client.example.test\r\n");
			out.flush();
			String opened = log.poll(5, TimeUnit.SECONDS);
			assertTrue(opened, opened.contains("127.0.0.1"));
			String line = log.poll(5, TimeUnit.SECONDS);
			assertTrue(line, line.endsWith("HELO client.example.test"));
		} finally {
			// stop must report success; in the finally block it runs even when an assertion above
			// fails.
			assertTrue(server.stop());
		}
	}
}
