/*
 * Static front end over log4j for both ordinary and performance logging. Class loading runs
 * configure, which sets up appenders from a config file or a basic setup and always leaves the
 * PERFORMANCE logger off until setEnabled or addAsyncHandler raises it to INFO. trace keeps a
 * stack of PerfEvents per thread name in threadStacks, so each EXIT is logged as the event its
 * matching ENTER pushed. All log methods reduce to log2, which picks a logger named by a String
 * ref or by the ref's class name; the remaining methods attach socket, async or notifying
 * appenders.
 */
package com.velronia.license.log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Stack;

import org.apache.log4j.AsyncAppender;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.net.SocketAppender;

import org.apache.log4j.xml.DOMConfigurator;

import unnamed.StringDecoder;

public class PerfLog {
	// These constants MUST match the ones defined in org.apache.log4j.Level

	public static final int EXIT = 0;
	/**
	 * In trace, ENTER pushes a new PerfEvent; any other value, EXIT included, is handled as an
	 * exit.
	 */
	public static final int ENTER = 1;

	/**
	 * Level.toLevel in log2 turns a value that matches none of these into DEBUG.
	 */
	public static final int DEBUG = 10000;
	public static final int INFO = 20000;
	public static final int WARN = 30000;
	public static final int ERROR = 40000;
	public static final int FATAL = 50000;

	private static final String PERF_LOGGER_NAME = "PERFORMANCE";

	private static SocketAppender socketAppender;

	/**
	 * Keyed by thread name, not by Thread object, so threads sharing a name share one stack.
	 */
	public static Hashtable<String, Stack<PerfEvent>> threadStacks;

	static {
		// Runs once on class load, so threadStacks and the appenders exist before any static
		// method is used.
		configure();
	}

	/**
	 * Shuts down the Log4J sub-system.
	 */
	public static void shutdown() {
		LogManager.shutdown();
	}

	public static void startListener(final Notifier notifier, final int port) {
		Runnable r = new Runnable() {
			public void run() {
				ServerSocket serverSocket;
				Socket socket;

				// Added to the root logger with an INFO threshold, so events below INFO that reach
				// root are not passed to it.
				NotifyAppender appender = new NotifyAppender(notifier);
				appender.setThreshold(Priority.INFO);
				LogManager.getLoggerRepository().getRootLogger().addAppender(appender);

				try {
					serverSocket = new ServerSocket(port);
					while (true) {
						// One reader thread per accepted client; an IOException from binding or
						// accepting prints its message and ends only this listener thread.
						socket = serverSocket.accept();
						SocketEventReader eventReader = new SocketEventReader(socket, LogManager.getLoggerRepository());
						Thread t = new Thread(eventReader);
						t.start();
					}
				} catch (IOException e) {
					System.out.println(new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
				}
			}
		};
		
		Thread t = new Thread(r);
		t.start();
	}

	public static void trace(int event, Object ref, String message) {

		PerfEvent ev;
		Stack<PerfEvent> stack;

		// Use short-circuit to avoid un-necessary processing.

		if (Logger.getLogger(PERF_LOGGER_NAME).isInfoEnabled() == false) {
			// Keeps stacks untouched while performance logging is off, so ENTER and EXIT calls
			// made then are never paired later.
			return;
		}

		String threadName = Thread.currentThread().getName();
		String label;
		if (ref instanceof String) {
			label = ref.toString();
		} else {
			label = ref.getClass().getName();
		}

		stack = threadStacks.get(threadName);

		if (event == ENTER) {
			if (stack == null) {
				stack = new Stack<PerfEvent>();
			}

			// Depth is the stack size before the push: a thread's first ENTER gets 0, a nested one
			// 1.
			ev = new PerfEvent(stack.size(), Clock.timestamp(StringDecoder.decode("")));
			ev.setLabel(label);
			ev.setThread(threadName);
			ev.setMessage(message);
			stack.push(ev);

		} else {

			// A fresh stack and a depth 0 event are built, so the EXIT is still logged but matches
			// no ENTER.
			if (stack == null || stack.isEmpty()) { // Tricky case: trace called for exit before
									// enter

				stack = new Stack<PerfEvent>();

				ev = new PerfEvent(stack.size(), Clock.timestamp(threadName));
				ev.setMessage(new StringBuilder(StringDecoder.decode("")).append(message).toString());

			} else {
				// Reusing the ENTER event keeps the depth assigned when it was pushed.
				ev = stack.pop(); // This is the matching ENTER event
				ev.appendMessage(message);
			}

			ev.setLabel(label);
			ev.setThread(threadName);
		}

		// Stores a newly created stack; for an existing one this puts back the same object.
		threadStacks.put(threadName, stack);

		// Both ENTER and EXIT are logged with the PerfEvent itself as the message object, the type
		// MessageLayout checks for.
		Logger.getLogger(PERF_LOGGER_NAME).log(Level.INFO, ev);

	}

	/**
	 * The appender goes on the PERFORMANCE logger and is not kept in socketAppender, so
	 * removeSocketAppender does not detach it.
	 */
	public static void addSocketAppender(String remoteHost, int port) {

		SocketAppender appender = new SocketAppender(remoteHost, port);

		Logger.getLogger(PERF_LOGGER_NAME).addAppender(appender);

	}

	/**
	 * A String ref names the logger directly; any other ref uses its class name, and a null ref
	 * throws NullPointerException at getClass.
	 */
	public static void log3(int level, Object ref, String message) {
		if (ref instanceof String) {
			log2(level, ref, message, null);
		} else {
			log2(level, ref.getClass().getName(), message, null);
		}

	}

	private static void configure() {

		String configFile;
		configFile = null;
		try {
			configFile = System.getProperty(StringDecoder.decode(""));
		} catch (SecurityException e) {
		}
		// Created here, before any appender setup, because trace reads it without a null check.
		threadStacks = new Hashtable(23);

		// A missing property, a SecurityException on reading it or an empty value all lead to
		// configureRootLevel.
		if (configFile != null && configFile.length() != 0) {

			// DOMConfigurator reads XML configuration and PropertyConfigurator a properties file;
			// both branches then add the default PERFORMANCE appenders.
			if (configFile.endsWith(StringDecoder.decode(""))) {
				DOMConfigurator.configure(configFile);
				addDefaultAppenders();

			} else if (configFile.endsWith(StringDecoder.decode(""))) {
				PropertyConfigurator.configure(configFile);
				addDefaultAppenders();

			} else {
				// An unrecognised file suffix prints a notice and uses the basic setup instead.
				System.out.println(StringDecoder.decode(""));
				configureRootLevel();
			}
		} else {
			configureRootLevel();
		}

	} // configure

	private static void addDefaultAppenders() {
		String fileName;
		fileName = null;
		try {
			fileName = System.getProperty(StringDecoder.decode(""), "");
		} catch (SecurityException e) {
		}

		// The file appender is added only for a non-empty property; the third constructor argument
		// appends to an existing file. An IOException skips the file but still adds the console
		// appender below.
		if (fileName != null && fileName.length() > 0) {

			FileAppender fileAppender;

			try {
				fileAppender = null;
				fileAppender = new FileAppender(new MessageLayout(), fileName, true);
				Logger.getLogger(PERF_LOGGER_NAME).addAppender(fileAppender);
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		Logger.getLogger(PERF_LOGGER_NAME).addAppender(new ConsoleAppender(new MessageLayout()));
		// Without this, PERFORMANCE events would also reach the root logger's appenders.
		Logger.getLogger(PERF_LOGGER_NAME).setAdditivity(false);

		// Performance logging stays off until enabled through setEnabled
		Logger.getLogger(PERF_LOGGER_NAME).setLevel(Level.OFF);

	}

	/**
	 * Switches the PERFORMANCE logger only between INFO and OFF, the level trace checks first.
	 */
	public static void setEnabled(boolean b) {
		if (b) {
			Logger.getLogger(PERF_LOGGER_NAME).setLevel(Level.INFO);
		} else {
			Logger.getLogger(PERF_LOGGER_NAME).setLevel(Level.OFF);
		}
	}

	/**
	 * Does nothing until addRemoteAppender has run.
	 */
	public static void removeSocketAppender() {
		if (socketAppender == null) {
			return;
		}
		LogManager.getLoggerRepository().getRootLogger().removeAppender(socketAppender);
		socketAppender.close();
	}

	/**
	 * Unlike addSocketAppender, this targets the root logger with an INFO threshold and is kept
	 * for removeSocketAppender.
	 */
	public static void addRemoteAppender(String remoteHost, int port) {
		socketAppender = new SocketAppender(remoteHost, port);
		LogManager.getLoggerRepository().getRootLogger().addAppender(socketAppender);
		socketAppender.setThreshold(Priority.INFO);
	}

	public static void addAsyncHandler(EventHandler handler) {

		AsyncAppender async = new AsyncAppender();
		// Events queue in a buffer of 4096 and reach the ParsingAppender on the AsyncAppender's
		// own thread rather than the caller's.
		async.setBufferSize(4096);
		async.addAppender(new ParsingAppender(handler));
		Logger.getLogger(PERF_LOGGER_NAME).addAppender(async);
		// Also enables performance logging, as setEnabled(true) would, and keeps these events off
		// the root appenders.
		Logger.getLogger(PERF_LOGGER_NAME).setAdditivity(false);
		Logger.getLogger(PERF_LOGGER_NAME).setLevel(Level.INFO);
	}

	private static void configureRootLevel() {

		String level;
		System.out.println(StringDecoder.decode(""));
		// Adds a console appender to the root logger before the level is chosen.
		BasicConfigurator.configure();
		level = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));

		// Level names are compared ignoring case; any value matching none of the three gives INFO.
		if (level.equalsIgnoreCase(StringDecoder.decode(""))) {
			LogManager.getLoggerRepository().getRootLogger().setLevel(Level.DEBUG);
		} else if (level.equalsIgnoreCase(StringDecoder.decode(""))) {
			LogManager.getLoggerRepository().getRootLogger().setLevel(Level.WARN);
		} else if (level.equalsIgnoreCase(StringDecoder.decode(""))) {
			LogManager.getLoggerRepository().getRootLogger().setLevel(Level.ERROR);
		} else {
			LogManager.getLoggerRepository().getRootLogger().setLevel(Level.INFO);
		}

		addDefaultAppenders();
	}

	/**
	 * Resolves the logger name as log2 does; isDebugEnabled and isEnabled both delegate here.
	 */
	public static boolean isDebugEnabled2(Object ref) {
		String name;
		name = "Unknown";
		if (ref instanceof String) {
			name = ref.toString();
		} else {
			name = ref.getClass().getName();
		}
		return Logger.getLogger(name).isDebugEnabled();
	}

	public static void log2(int level, Object ref, String message, Throwable t) {
		String name;
		name = "Unknown";
		if (ref instanceof String) {
			name = ref.toString();
		} else {
			name = ref.getClass().getName();
		}

		Logger l = Logger.getLogger(name);

		// With a null Throwable only the message is logged.
		l.log(Level.toLevel(level), message, t);
	}

	public static void log(int level, Object ref, String message) {
		log3(level, ref, message);
	}

	public static void log(int level, Object ref, String message, Throwable t) {
		log2(level, ref, message, t);
	}

	public static void logException(int level, Object ref, String message, Throwable t) {
		log2(level, ref, message, t);
	}

	public static void logThrowable(int level, Object ref, String message, Throwable t) {
		log2(level, ref, message, t);
	}

	public static void logWithCause(int level, Object ref, String message, Throwable t) {
		log2(level, ref, message, t);
	}

	public static void logError(int level, Object ref, String message, Throwable t) {
		log2(level, ref, message, t);
	}

	public static boolean isDebugEnabled(Object ref) {
		return isDebugEnabled2(ref);
	}

	public static boolean isEnabled(Object ref) {
		return isDebugEnabled2(ref);
	}

}
