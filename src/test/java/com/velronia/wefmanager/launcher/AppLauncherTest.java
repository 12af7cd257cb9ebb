package com.velronia.wefmanager.launcher;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.velronia.cache.Packet;
import com.velronia.util.FileUtils2;

/**
 * Starts the program as its start command does, in this JVM, from a working folder that holds the
 * build's settings file: its startup tasks start the accelerated-transfer server, which answers on UDP
 * port 21000 (the default of its port setting) with the chunk size it takes from a request.
 */
public class AppLauncherTest {

	@Test(timeout = 120000)
	public void startOpensTheAcceleratedTransferPort() throws Exception {
		File settings = new File("AppConfig.xml");
		// The build's settings are copied only when none exist, and only that copy is deleted
		// afterwards.
		boolean made = !settings.exists();
		if (made) {
			Files.copy(new File("src/main/resources/AppConfig.xml").toPath(), settings.toPath());
		}
		// The listing is taken before the start, so only tomcat.* folders created by this run are
		// deleted.
		List<File> before = Arrays.asList(new File(".").listFiles());
		// main may block serving, so a daemon thread keeps it from holding the JVM.
		Thread start = new Thread(() -> AppLauncher.main(new String[0]));
		start.setDaemon(true);
		start.start();
		try (DatagramSocket socket = new DatagramSocket()) {
			// The request is resent every 500 ms until the server answers, and the test timeout
			// bounds the wait.
			socket.setSoTimeout(500);
			// The 900-byte request should come back as the chunk size "900".
			byte[] request = new byte[900];
			request[0] = Packet.TYPE_1;
			byte[] buf = new byte[64];
			DatagramPacket reply = new DatagramPacket(buf, buf.length);
			boolean answered = false;
			while (!answered) {
				socket.send(new DatagramPacket(request, request.length, InetAddress.getLoopbackAddress(), 21000));
				try {
					socket.receive(reply);
					answered = true;
				} catch (SocketTimeoutException notYet) {
					// the server is not up yet
				}
			}
			assertEquals("900", new String(buf, 0, reply.getLength(), "UTF-8"));
		} finally {
			// This waits at most 60 s for main to return before cleaning up.
			start.join(60000);
			if (made) {
				settings.delete();
			}
			for (File f : new File(".").listFiles()) {
				if (f.getName().startsWith("tomcat.") && !before.contains(f)) {
					FileUtils2.deleteDirectory(f);
				}
			}
		}
	}
}
