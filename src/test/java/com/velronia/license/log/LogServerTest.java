package com.velronia.license.log;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.net.SocketAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The log server as its command line starts it (PORT CONFIG-FILE): the events a remote socket appender sends are
 * logged where the given log4j configuration sends them, at the level it sets.
 */
public class LogServerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The timeout bounds the send loop below, which otherwise waits for the line forever.
	 */
	@Test(timeout = 30000)
	public void logsTheReceivedEventsAsTheConfigurationFileSays() throws Exception {
		File log = tmp.newFile("remote.log"), config = tmp.newFile("log4j.properties");
		Properties p = new Properties();
		// With the root logger off, only remote.peer at INFO or above reaches file appender F.
		p.setProperty("log4j.rootLogger", "OFF");
		p.setProperty("log4j.logger.remote.peer", "INFO, F");
		p.setProperty("log4j.appender.F", "org.apache.log4j.FileAppender");
		p.setProperty("log4j.appender.F.File", log.getAbsolutePath());
		p.setProperty("log4j.appender.F.layout", "org.apache.log4j.PatternLayout");
		// This pattern gives "remote.peer WARN from afar" for the expected event.
		p.setProperty("log4j.appender.F.layout.ConversionPattern", "%c %p %m%n");
		try (OutputStream out = new FileOutputStream(config)) {
			p.store(out, null);
		}
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// main is given PORT and CONFIG-FILE. It runs on a daemon thread because it keeps serving.
		Thread server = new Thread(() -> LogServer.main(new String[] { String.valueOf(port), config.getPath() }));
		server.setDaemon(true);
		server.start();

		// the appender connects again every 100 ms until the server listens; what it sends before is lost
		SocketAppender client = new SocketAppender();
		client.setRemoteHost("127.0.0.1");
		client.setPort(port);
		client.setReconnectionDelay(100);
		client.activateOptions();
		Logger peer = Logger.getLogger("remote.peer");
		String logged = "";
		while (!logged.contains("from afar")) {
			// DEBUG is below the configured INFO, so this event must never reach the file.
			client.doAppend(new LoggingEvent(Logger.class.getName(), peer, Level.DEBUG, "below the level", null));
			client.doAppend(new LoggingEvent(Logger.class.getName(), peer, Level.WARN, "from afar", null));
			Thread.sleep(100);
			logged = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		}
		client.close();
		// Several WARN events may have arrived before the loop ended. Every line must be that WARN
		// line and none the DEBUG one.
		for (String line : logged.split("\n")) {
			assertEquals("remote.peer WARN from afar", line);
		}
	}
}
