package com.velronia.license.core;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class SocketServerTest {

	@Test
	public void greetsAndAnswersEachLine() throws Exception {
		int port;
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = probe.getLocalPort();
		}
		SocketServer server = new SocketServer();
		assertTrue(server.start(port, "127.0.0.1", new ConsoleMessenger()));
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(5000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			assertNotNull(in.readLine());
			out.print("HELO client.example.test\r\n");
			out.flush();
			assertNotNull(in.readLine());
		} finally {
			assertTrue(server.stop());
		}
	}
}
