/*
 * Serves a one-line SMTP greeting from loopback and checks that the client returns it as the
 * banner, equal to the sent line once trimmed of its CRLF.
 */
package com.velronia.cache2;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class SmtpClientBannerTest {

	@Test
	public void bannerOfAMailServerOnLoopback() throws Exception {
		final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread t = new Thread() {
			public void run() {
				try (Socket s = server.accept()) {
					OutputStream out = s.getOutputStream();
					out.write("220 mail.example.test ready\r\n".getBytes());
					out.flush();
					// Blocks until the client sends something or closes, so the connection stays
					// open while the banner is read.
					s.getInputStream().read(new byte[256]);
				} catch (Exception e) {
					// closed
				}
			}
		};
		// Daemon, so a thread still waiting in accept cannot keep the JVM running after the test
		// ends.
		t.setDaemon(true);
		t.start();
		try {
			SmtpClient.ServerReply reply = new SmtpClient(null).fetchBanner("127.0.0.1", server.getLocalPort());
			assertEquals("220 mail.example.test ready", reply.banner.trim());
		} finally {
			server.close();
		}
	}
}
