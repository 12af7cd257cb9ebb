/*
 * Runs a finger exchange over TCP and then a daytime query over UDP against one server thread on
 * loopback. The thread serves the single TCP connection first and only then waits for the
 * datagram. The 20-second timeout ends the test if either exchange hangs.
 */
package com.velronia.cache2;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ProtocolClientsTest {

	/** Finger over TCP (the user line, then the server's text) and daytime over UDP, against servers on loopback. */
	@Test(timeout = 20000)
	public void fingerAndDaytimeAnswers() throws Exception {
		InetAddress lo = InetAddress.getLoopbackAddress();
		// A backlog of 1 is enough for the single finger connection; both sockets close when the
		// try block ends.
		try (final ServerSocket tcp = new ServerSocket(0, 1, lo); final DatagramSocket udp = new DatagramSocket(0, lo)) {
			Thread t = new Thread() {
				public void run() {
					try (Socket s = tcp.accept()) {
						String user = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)).readLine();
						s.getOutputStream().write(("Login: " + user + "\r\n").getBytes(StandardCharsets.US_ASCII));
						s.close();
						// Sixteen bytes is enough for the request datagram; its content is
						// ignored, and only its sender address is used for the reply.
						DatagramPacket p = new DatagramPacket(new byte[16], 16);
						udp.receive(p);
						byte[] now = "Sat Dec 12 2026".getBytes(StandardCharsets.US_ASCII);
						udp.send(new DatagramPacket(now, now.length, p.getSocketAddress()));
					} catch (Exception e) {
					}
				}
			};
			t.start();
			FingerClient finger = new FingerClient();
			finger.connect("127.0.0.1", tcp.getLocalPort());
			// The expected text is the server's echo of the user line with its CRLF, so readText
			// has to send the user name and return the reply unchanged.
			assertEquals("Login: ann\r\n", finger.readText(false, "ann"));
			DaytimeClient daytime = new DaytimeClient();
			daytime.open();
			// Keeps the UDP receive from blocking for ever if no reply arrives.
			daytime.setSoTimeout(5000);
			assertEquals("Sat Dec 12 2026", daytime.query(lo, udp.getLocalPort()));
			daytime.close();
		}
	}
}
