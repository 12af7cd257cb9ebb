/*
 * Starts the console server on a free loopback port, sends a blank line and reads until the reply
 * contains MB, which the test takes as the status answer.
 */
package com.velronia.control;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class SocketServerTest {

	@Test
	public void consoleAnswersABlankLineWithTheStatus() throws Exception {
		int port;
		// A socket is opened and closed on port 0 only to learn a free port number for the server.
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		SocketServer server = new SocketServer(new HandlerFactory());
		server.listen(port, InetAddress.getLoopbackAddress());
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
			s.setSoTimeout(5000);
			s.getOutputStream().write("\r\n".getBytes());
			s.getOutputStream().flush();
			InputStream in = s.getInputStream();
			StringBuilder sb = new StringBuilder();
			byte[] b = new byte[4096];
			int n;
			// Stops once MB has arrived or the stream ends; the 5-second read timeout turns a
			// stalled read into an exception.
			while (sb.indexOf("MB") < 0 && (n = in.read(b)) > 0) {
				sb.append(new String(b, 0, n));
			}
			assertTrue(sb.toString(), sb.indexOf("MB") >= 0);
		} finally {
			server.stop();
		}
	}
}
