/*
 * Runs SmtpClient against a small SMTP sink on a loopback port, served by a single-thread
 * executor. Each test starts the sink, drives the client, then reads back everything the client
 * sent as the sink's future result. The sink closes the socket after STARTTLS instead of doing a
 * handshake, which is how the fallback to plain text is tested.
 */
package com.velronia.auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.velronia.mail.attach.EmailMessage;

public class SmtpClientTest {

	/**
	 * An SMTP sink on loopback for the given number of sessions: refuses recipients with "nobody",
	 * drops the connection after agreeing to STARTTLS, records the rest.
	 */
	private static Future<String> sink(final ServerSocket server, ExecutorService ex, final int sessions) {
		// Sessions are accepted one after another on the executor's only thread, and the future
		// completes once the given number of sessions has ended.
		return ex.submit(() -> {
			StringBuilder got = new StringBuilder();
			for (int i = 0; i < sessions; i++) {
				try (Socket s = server.accept()) {
					// ISO-8859-1 maps every byte to one char, so any bytes read back without
					// decoding errors. readLine ends a line at a lone CR, a lone LF or CRLF.
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
					PrintWriter out = new PrintWriter(s.getOutputStream(), true);
					out.print("220 sink ready\r\n");
					out.flush();
					String line;
					while ((line = in.readLine()) != null) {
						got.append(line).append('\n');
						if (line.startsWith("EHLO")) {
							// This is a multi-line reply: 250- marks a continuation line and the
							// final 250 line ends it.
							out.print("250-sink\r\n250 SIZE 1000000\r\n");
						} else if (line.startsWith("RCPT") && line.contains("nobody")) {
							out.print("550 no such user\r\n");
						} else if (line.equals("DATA")) {
							out.print("354 go on\r\n");
							out.flush();
							// The body is recorded up to the lone dot that ends it. A stuffed line
							// begins with two dots, so it does not stop the loop.
							while (!(line = in.readLine()).equals(".")) {
								got.append(line).append('\n');
							}
							out.print("250 queued\r\n");
						} else if (line.equals("STARTTLS")) {
							out.print("220 go ahead\r\n");
							out.flush();
							// Leaving the loop closes the socket, so the client's TLS handshake
							// fails on this session.
							break;
						} else if (line.equals("QUIT")) {
							out.print("221 bye\r\n");
							out.flush();
							break;
						} else {
							out.print("250 ok\r\n");
						}
						out.flush();
					}
				}
			}
			return got.toString();
		});
	}

	@Test
	public void probesRecipientsAtTheSmarthost() throws Exception {
		ExecutorService ex = Executors.newSingleThreadExecutor();
		// Port 0 lets the system pick a free port. Closing the server socket at the end of the
		// block makes an accept the sink is still blocked in throw.
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			Future<String> session = sink(server, ex, 1);
			int[] results = new SmtpClient().verifyRecipients("127.0.0.1", server.getLocalPort(),
					Arrays.asList("jane@example.test", "nobody@example.test"), "admin@example.test", false);
			// The accepted recipient gives 1, and the one refused with 550 gives -3.
			assertArrayEquals(new int[] { 1, -3 }, results);
			String got = session.get(10, TimeUnit.SECONDS);
			assertTrue(got, got.startsWith("EHLO ") && got.contains("MAIL FROM:") && got.endsWith("QUIT\n"));
		} finally {
			ex.shutdownNow();
		}
	}

	@Test
	public void sendsAMessageWithDotStuffing() throws Exception {
		ExecutorService ex = Executors.newSingleThreadExecutor();
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			Future<String> session = sink(server, ex, 1);
			SmtpClient client = new SmtpClient();
			client.connect("127.0.0.1", server.getLocalPort());
			assertTrue(client.sendEhlo());
			EmailMessage message = new EmailMessage("Subject: hi\r\n\r\nline one\r\n.dot line\rend\r\n".getBytes());
			assertTrue(client.sendMessage("admin@example.test", new String[] { "jane@example.test" }, message));
			assertTrue(client.isCommandOk());
			client.disconnect();
			String got = session.get(10, TimeUnit.SECONDS);
			// The leading dot of .dot line arrives doubled. The lone CR before end shows as a line
			// break because readLine splits there too.
			assertTrue(got, got.contains("Subject: hi\n\nline one\n..dot line\nend\n"));
		} finally {
			ex.shutdownNow();
		}
	}

	@Test
	public void probesAgainWithoutTlsWhenTheHandshakeFails() throws Exception {
		ExecutorService ex = Executors.newSingleThreadExecutor();
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			// There are two sessions: the first ends at STARTTLS and the second carries the probe
			// without TLS, which is why RCPT follows STARTTLS in the record.
			Future<String> session = sink(server, ex, 2);
			int[] results = new SmtpClient().verifyRecipients("127.0.0.1", server.getLocalPort(),
					Arrays.asList("jane@example.test"), "admin@example.test", true);
			assertArrayEquals(new int[] { 1 }, results);
			String got = session.get(10, TimeUnit.SECONDS);
			assertTrue(got, got.indexOf("STARTTLS") > 0 && got.indexOf("RCPT") > got.indexOf("STARTTLS"));
		} finally {
			ex.shutdownNow();
		}
	}

	@Test
	public void deliversAMessageWithNoTimeoutConfigured() throws Exception {
		ExecutorService ex = Executors.newSingleThreadExecutor();
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			Future<String> session = sink(server, ex, 1);
			EmailMessage message = new EmailMessage("Subject: hi\r\n\r\nbody\r\n".getBytes());
			// Host and port are passed together as one host:port string.
			new SmtpClient().deliverMessage("127.0.0.1:" + server.getLocalPort(), message, "jane@example.test",
					"admin@example.test", false);
			String got = session.get(10, TimeUnit.SECONDS);
			assertTrue(got, got.contains("RCPT") && got.contains("Subject: hi\n\nbody\n"));
		} finally {
			ex.shutdownNow();
		}
	}
}
