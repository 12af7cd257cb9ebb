/*
 * Sends a message through a one-session SMTP server that runs on an executor thread, and checks
 * the envelope and message that the server recorded. A second test covers the static helpers for
 * addresses and MIME types. The server replies 250 to every command except DATA and QUIT. It
 * records MAIL and RCPT lines and the message lines up to the lone dot, and returns them once the
 * client sends QUIT.
 */
package com.velronia.mail.attach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class AddressUtilsTest {

	/** Answers one SMTP session and returns its envelope and message. */
	private static String serveOnce(ServerSocket server) throws Exception {
		StringBuilder got = new StringBuilder();
		try (Socket s = server.accept()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			// The 220 greeting goes first, because an SMTP client waits for it before sending any
			// command.
			out.print("220 test\r\n");
			out.flush();
			String line;
			while ((line = in.readLine()) != null) {
				// After 354, every line up to the single dot belongs to the message, headers and
				// body alike; the 250 below then acknowledges the whole message.
				if (line.startsWith("DATA")) {
					out.print("354 go\r\n");
					out.flush();
					while (!(line = in.readLine()).equals(".")) {
						got.append(line).append('\n');
					}
				} else if (line.startsWith("QUIT")) {
					out.print("221 bye\r\n");
					out.flush();
					// Breaks before the 250 below, so QUIT gets only the 221 reply.
					break;
				} else if (line.startsWith("MAIL") || line.startsWith("RCPT")) {
					got.append(line).append('\n');
				}
				out.print("250 ok\r\n");
				out.flush();
			}
		}
		return got.toString();
	}

	@Test
	public void sendsThroughTheConfiguredSmtpServer() throws Exception {
		ExecutorService ex = Executors.newSingleThreadExecutor();
		try (final ServerSocket server = new ServerSocket(0)) {
			Future<String> session = ex.submit(new Callable<String>() {
				public String call() throws Exception {
					return serveOnce(server);
				}
			});
			AddressUtils mail = new AddressUtils("localhost:" + server.getLocalPort(), "", "", false, false, false);
			mail.setFromAddress("admin@example.com");
			mail.setSenderName("Admin");
			mail.send("Jane <jane@example.com>", "", "", "the body", "the subject");
			// Waits up to 10 seconds for the session to end with QUIT and returns what the server
			// recorded.
			String got = session.get(10, TimeUnit.SECONDS);
			assertTrue(got, got.contains("MAIL FROM:<admin@example.com>"));
			// The display name is dropped from the recipient, leaving the bare address in angle
			// brackets.
			assertTrue(got, got.contains("RCPT TO:<jane@example.com>"));
			assertTrue(got, got.contains("Subject: the subject"));
			assertTrue(got, got.contains("the body"));
		} finally {
			// The try block has already closed the server socket, which ends an accept that is
			// still waiting; shutdownNow then stops the executor thread.
			ex.shutdownNow();
		}
	}

	@Test
	public void addressHelpers() {
		assertEquals("jane@example.com", AddressUtils.extractAddress("Jane Doe <jane@example.com>"));
		// Normalising drops the display name and lower-cases the whole address, domain included.
		assertEquals("jane@example.com", AddressUtils.normalizeAddress("Jane <Jane@Example.com>"));
		assertTrue(AddressUtils.isValidAddress("jane@example.com"));
		assertFalse(AddressUtils.isValidAddress("jane at example"));
		// The MIME type is lower-cased and cut at the semicolon, so the parameters are dropped.
		assertEquals("text/html", AddressUtils.extractMimeType("Text/HTML; charset=UTF-8"));
	}
}
