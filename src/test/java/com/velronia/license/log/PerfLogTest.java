/*
 * Exercises the logging facade in three ways. A remote appender sends serialized log4j events to a
 * test server socket. A listener on a port turns received events into Notifier calls. An
 * asynchronous handler receives trace events. The second and third tests wait on blocking queues
 * with timeouts instead of sleeping for a fixed time.
 */
package com.velronia.license.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.ObjectInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.net.SocketAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class PerfLogTest {

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	public void remoteAppenderSendsTheLogCallsEvents() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			// accept below waits for this appender's connection before anything is logged.
			PerfLog.addRemoteAppender("localhost", server.getLocalPort());
			try (Socket s = server.accept()) {
				PerfLog.log(PerfLog.WARN, this, "remote line");
				// The socket appender writes Java serialization, so an ObjectInputStream reads
				// each event back as a LoggingEvent.
				ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(s.getInputStream()));
				LoggingEvent event = (LoggingEvent) in.readObject();
				assertEquals("remote line", event.getRenderedMessage());
				// Passing this as the source makes the test class's name the logger name.
				assertEquals(getClass().getName(), event.getLoggerName());
				assertEquals(Level.WARN, event.getLevel());
			} finally {
				// Removes the appender even when an assertion fails, so later logging does not go
				// to this test's socket.
				PerfLog.removeSocketAppender();
			}
		}
	}

	@Test
	public void listenerHandsReceivedEventsToTheNotifier() throws Exception {
		final BlockingQueue<String> seen = new ArrayBlockingQueue<String>(100);
		int port = freePort();
		PerfLog.startListener(new Notifier() {
			public void onEvent(String loggername, String message, int severity) {
				seen.offer(loggername + "|" + message + "|" + severity);
			}
		}, port);
		SocketAppender client = null;
		// Tries up to 50 times, 100 ms apart, until the listener accepts a connection; the
		// appender is created only after that, so its event goes to a port that is already
		// listening.
		for (int i = 0; i < 50 && client == null; i++) {
			try (Socket probe = new Socket("localhost", port)) {
				client = new SocketAppender("localhost", port);
			} catch (java.io.IOException e) {
				Thread.sleep(100);
			}
		}
		client.doAppend(new LoggingEvent(Logger.class.getName(), Logger.getLogger("remote.peer"), Level.ERROR, "from afar", null));
		String line;
		// Skips events from other loggers that reach the notifier, until one from remote.peer
		// arrives or five seconds pass with nothing.
		do {
			line = seen.poll(5, TimeUnit.SECONDS);
		} while (line != null && !line.startsWith("remote.peer"));
		client.close();
		// The severity handed to the notifier must equal the facade's own ERROR constant, not
		// log4j's level value.
		assertEquals("remote.peer|from afar|" + PerfLog.ERROR, line);
	}

	@Test
	public void asyncHandlerGetsTheTracedSection() throws Exception {
		final BlockingQueue<PerfEvent> seen = new ArrayBlockingQueue<PerfEvent>(10);
		PerfLog.addAsyncHandler(new EventHandler() {
			public void handle(PerfEvent event) {
				seen.offer(event);
			}
		});
		PerfLog.trace(PerfLog.ENTER, "section", "start");
		PerfLog.trace(PerfLog.EXIT, "section", "end");
		PerfEvent enter = seen.poll(5, TimeUnit.SECONDS), exit = seen.poll(5, TimeUnit.SECONDS);
		// Switches the facade off once both events have been taken.
		PerfLog.setEnabled(false);
		assertEquals("section", enter.getLabel());
		assertEquals("section", exit.getLabel());
		// The exit event's text is expected to join the enter and exit messages with a space.
		assertTrue(exit.toString(), exit.toString().contains("start end"));
	}
}
