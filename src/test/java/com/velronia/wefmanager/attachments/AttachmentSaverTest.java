package com.velronia.wefmanager.attachments;

import static org.junit.Assert.assertNotNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.velronia.sradef.config.SettingsStore;

/**
 * The inbound mail listener as the settings page starts it: AttachmentSaver.initQueues opens the
 * SMTP listener on the configured port, a local client is greeted and answered, stopServers closes it.
 */
public class AttachmentSaverTest {

	// The settings are read from AppConfig.xml in the working folder
	private static final File SETTINGS = new File("AppConfig.xml");

	@Test
	public void initQueuesStartsTheSmtpListenerOfTheSettings() throws Exception {
		boolean ownSettings = !SETTINGS.exists();
		if (ownSettings) {
			Files.write(SETTINGS.toPath(), "<settings><parameters/></settings>".getBytes(StandardCharsets.UTF_8));
		}
		int port;
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = probe.getLocalPort();
		}
		// The port setting's name is a stripped string: the code reads the key ""
		SettingsStore.getInstance().setValue("", "" + port);
		AttachmentSaver saver = AttachmentSaver.getInstance();
		try {
			saver.initQueues();
			try (Socket s = new Socket("127.0.0.1", port)) {
				s.setSoTimeout(5000);
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
				assertNotNull(in.readLine());
				s.getOutputStream().write("EHLO client.example.test\r\n".getBytes(StandardCharsets.US_ASCII));
				assertNotNull(in.readLine());
			}
		} finally {
			saver.stopServers();
			SettingsStore.getInstance().remove("");
			if (ownSettings) {
				SETTINGS.delete();
			}
		}
	}
}
