/*
 * Checks SocketClient.exchange against a loopback ServerSocket. A thread accepts one connection,
 * records the bytes sent until the zero-length end marker, then answers "stored", which exchange
 * must return.
 */
package com.velronia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class SocketClientTest {

	/** exchange() sends the data as length-prefixed chunks ended by a zero length and returns the server's answer. */
	@Test(timeout = 20000)
	public void exchangeSendsChunksAndReadsTheAnswer() throws Exception {
		final ByteArrayOutputStream received = new ByteArrayOutputStream();
		// Port 0 lets the system pick a free port, and a backlog of 1 is enough for the single
		// client.
		try (final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread t = new Thread() {
				public void run() {
					try (Socket s = server.accept()) {
						InputStream in = s.getInputStream();
						byte[] b = new byte[1];
						// Reads one byte at a time until at least 13 bytes have arrived (4-byte
						// length, "hello", 4-byte zero) and the last four are zero. A closed
						// stream also ends the loop.
						while (received.size() < 13 || !Arrays.equals(new byte[4], last4(received.toByteArray()))) {
							if (in.read(b) < 0)
								break;
							received.write(b[0]);
						}
						s.getOutputStream().write("stored".getBytes(StandardCharsets.US_ASCII));
					} catch (Exception e) {
					}
				}
			};
			t.start();
			byte[] answer = new SocketClient("127.0.0.1", server.getLocalPort(), 5000).exchange("hello".getBytes(StandardCharsets.US_ASCII));
			// Waiting for the thread makes sure it has finished writing into received before the
			// bytes are read here.
			t.join(5000);
			assertEquals("stored", new String(answer, StandardCharsets.US_ASCII));
			byte[] r = received.toByteArray();
			// Only the last 13 bytes are compared, so whatever exchange sends before the chunks is
			// not checked.
			assertArrayEquals(new byte[] { 0, 0, 0, 5, 'h', 'e', 'l', 'l', 'o', 0, 0, 0, 0 }, Arrays.copyOfRange(r, r.length - 13, r.length));
		}
	}

	private static byte[] last4(byte[] b) {
		return Arrays.copyOfRange(b, b.length - 4, b.length);
	}
}
