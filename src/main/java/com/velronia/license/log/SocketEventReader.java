/*
 * Reads serialized log4j LoggingEvents from one socket and replays each through the same-named
 * logger of a local repository. LogServer and PerfLog.startListener each build one per accepted
 * socket and run it on its own thread. The constructor sets up a filtered object stream, and run
 * loops until the stream ends or fails, then closes it.
 */
package com.velronia.license.log;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.spi.LoggingEvent;

import unnamed.StringDecoder;

public class SocketEventReader implements Runnable {
	Socket socket;
	LoggerRepository repository;
	ObjectInputStream ois;

	/**
	 * Only these class names may be deserialized; an event holding any other class fails with
	 * InvalidClassException, which run handles as an IOException and so ends the connection.
	 */
	private static final Set<String> EVENT_CLASSES = new HashSet<String>(Arrays.asList(
			"org.apache.log4j.spi.LoggingEvent",
			"org.apache.log4j.spi.LocationInfo",
			"org.apache.log4j.spi.ThrowableInformation",
			"org.apache.log4j.Level",
			"org.apache.log4j.Priority",
			"java.lang.String",
			"[Ljava.lang.String;",
			"java.util.Hashtable",
			"java.lang.Boolean",
			"java.lang.Number",
			"java.lang.Integer",
			"java.lang.Long"));

	public SocketEventReader (Socket socket, LoggerRepository repository) {
		this.socket = socket;
		this.repository = repository;

		try {
			// The ObjectInputStream constructor reads the stream header, so this waits for the
			// client's first bytes. On failure the error is logged, ois stays null and run ends in
			// its general Exception handler.
			ois = new ObjectInputStream(new BufferedInputStream(socket.getInputStream())) {
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!EVENT_CLASSES.contains(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "class not permitted in logging event stream");
					}
					return super.resolveClass(desc);
				}
			};
		} catch (Exception e) {
			PerfLog.log3(PerfLog.ERROR, this, new StringBuilder(StringDecoder.decode("")).append(socket.toString()).append(e).toString());
		}

	}

	public void run() {
		LoggingEvent event;

		try {
			// Runs until an exception; EOFException and SocketException are caught before
			// IOException because both are its subclasses. A non-LoggingEvent object throws
			// ClassCastException, caught as a general Exception.
			while (true) {
				// read an event from the wire
				event = (LoggingEvent) ois.readObject();
				// get a logger from the hierarchy. The name of the logger is  
				// taken to be the name contained in the event.
				Logger remoteLogger = repository.getLogger(event.getLoggerName());
				// Filters by the local logger's effective level, not the client's: an INFO event
				// is dropped if the local logger resolves to WARN. callAppenders then walks up to
				// parent loggers unless additivity stops it.
				if (event.getLevel().isGreaterOrEqual(remoteLogger.getEffectiveLevel())) {
					remoteLogger.callAppenders(event);	
				}
				
			}
		} catch (EOFException e) {
			PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode(""));
			
		} catch (SocketException e) {

			PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode(""));

		} catch (IOException e) {
			PerfLog.log3(PerfLog.WARN, this, new StringBuilder(StringDecoder.decode("")).append(e).toString());
			PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode(""));
			
		} catch (Exception e) {
			PerfLog.log2(PerfLog.WARN, this, StringDecoder.decode(""), e);

		}

		// Reached after every way out of the loop; a close failure, including one from a null ois,
		// is only logged.
		try {
			ois.close();
		} catch (Exception e) {
			PerfLog.log2(PerfLog.WARN, this, StringDecoder.decode(""), e);
		
		}


	}
}
