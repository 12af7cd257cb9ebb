/*
 * Switches six log4j loggers, each tied to one flag bit, between DEBUG and WARN, and keeps their
 * combined state as an integer bit mask in SettingsStore. setLevelMask tests each bit and passes
 * it to configureLevel, then stores the mask; loadLevels reads the stored mask back and hands it
 * to setLevelMask, and flush saves the settings store. getLevelMask rebuilds a mask from the
 * loggers that report debug enabled. The name-lookup methods throw ServiceException for any value
 * that is not one of the six flags. main runs a load test that writes many log messages.
 */
package com.velronia.wefmanager.cache;

import com.velronia.sradef.config.SettingsStore;
import com.velronia.license.log.PerfLog;
import com.velronia.errors.ServiceException;

import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

import unnamed.StringDecoder;

/**
 * Configuration of the log streams
 *
 */
public class LogConfig {

	/**
	 * Each flag is a single bit, so several can be OR'ed into one mask, e.g. FLAG_1 | FLAG_4 |
	 * FLAG_32 = 37.
	 */
	public static final int FLAG_1 = 1;
	public static final int FLAG_2 = 2;
	public static final int FLAG_4 = 4;
	public static final int FLAG_8 = 8;
	public static final int FLAG_16 = 16;
	public static final int FLAG_32 = 32;

	public static final String keyName = "";

	private static final String baseName = "";
	private static final String contextName = "";
	private static final String prefixName = "";
	private static final String baseProperty = "";

	public static final String rootName = "";
	public static final String defaultPattern = "";
	public static final String appenderPrefix = "";
	private static final String logPrefix = "";

	public static final String defaultFilePrefix = "";
	private static final String defaultSuffix = "";
	public static final String fileSuffix = "";

	/* Singleton */
	private static LogConfig instance = null;

	/**
	 * Get the instance of this class
	 */
	public static LogConfig getInstance() {
		// Created on the first call; later calls return the same object.
		if (instance == null) {
			instance = new LogConfig();
		}
		return instance;
	}
	/**
	 * @return A value representing the status of all log streams. It is OR'ed mask for stream levels
	 */
	public int getLevelMask() {
		// Bits start clear and are set only for loggers reporting debug enabled; e.g. if the
		// loggers for FLAG_1 and FLAG_16 have debug on, the result is 17. A ServiceException stops
		// the checks, and the bits gathered so far are returned.
		int mask = 0;
		try {
			if (getLogger(FLAG_1).isDebugEnabled()) {
				mask = mask | FLAG_1;
			}
			if (getLogger(FLAG_2).isDebugEnabled()) {
				mask = mask | FLAG_2;
			}
			if (getLogger(FLAG_4).isDebugEnabled()) {
				mask = mask | FLAG_4;
			}
			if (getLogger(FLAG_16).isDebugEnabled()) {
				mask = mask | FLAG_16;
			}
			if (getLogger(FLAG_32).isDebugEnabled()) {
				mask = mask | FLAG_32;
			}
		} catch (ServiceException ex) {
			PerfLog.log2(PerfLog.ERROR, this, ex.getMessage(), ex);
		}
		return mask;
	}

	/**
	 * Set a value representing the status of all log streams. It is OR'ed mask for stream levels
	 */
	public void setLevelMask (int mask) {
		// If configureLevel throws, the remaining bits and the save are skipped and the error is
		// only logged.
		try {
			// Each bit is tested on its own: a mask of 5 turns on debug for FLAG_1 and FLAG_4 and
			// sets the other four to WARN; bits above 32 are ignored.
			configureLevel(FLAG_1, (mask & FLAG_1) == FLAG_1);
			configureLevel(FLAG_2, (mask & FLAG_2) == FLAG_2);
			configureLevel(FLAG_4, (mask & FLAG_4) == FLAG_4);
			configureLevel(FLAG_8, (mask & FLAG_8) == FLAG_8);
			configureLevel(FLAG_16, (mask & FLAG_16) == FLAG_16);
			configureLevel(FLAG_32, (mask & FLAG_32) == FLAG_32);

			// Now save
			SettingsStore.getInstance().setValue(StringDecoder.decode(""), Integer.toString(mask));

		} catch (ServiceException ex) {
			PerfLog.log2(PerfLog.ERROR, this, ex.getMessage(), ex);
		}
	}

	/**
	 * Returns true if the stream is enabled
	 */
	public boolean isLevelEnabled(int level) throws ServiceException {
		return getLogger(level).isDebugEnabled();
	}

	/**
	 * Configure the level as directed (warn / debug)
	 */
	public void configureLevel(int level, boolean debugEnabled) throws ServiceException {
		if (debugEnabled) {
			Logger.getLogger(getLoggerName(level)).setLevel(Level.DEBUG);
			// Turning additivity off keeps this logger's messages from also going to the appenders
			// of its parent loggers.
			Logger.getLogger(getLoggerName(level)).setAdditivity(false);
			try {
				// Returning early when an appender of this name is already attached stops repeated
				// enabling from adding a second file appender, which would write each line twice.
				if (Logger.getLogger(getLoggerName(level)).getAppender(getAppenderName(level)) != null) {
					return;
				}
				// The appender opens its file in append mode. The initializer block gives it the
				// name that the check above looks for, and takes its maximum file size from a
				// system property with a default.
				Logger.getLogger(getLoggerName(level)).addAppender(new RollingFileAppender(new PatternLayout(
						StringDecoder.decode("")), getLogFileName(level), true) {{
							setName(getAppenderName(level));
							setMaxFileSize(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
						}});
			} catch (IOException e) {
				// If the file cannot be opened, the error is logged and the logger stays at DEBUG
				// with no file appender attached.
				PerfLog.log3(PerfLog.ERROR, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
			}
		} else {
			// Disabling lowers the level to WARN but leaves any file appender attached, so only
			// WARN and higher messages reach it.
			Logger.getLogger(getLoggerName(level)).setLevel(Level.WARN);
			Logger.getLogger(getLoggerName(level)).setAdditivity(false);
		}
	}

	/**
	 * @return the log file associated with the logger
	 */
	private String getLogFileName(int level) throws ServiceException {
		// The log directory comes from a system property with a default, and each flag appends its
		// own file name to it.
		String logDir = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		switch (level) {
		case FLAG_1:
			return new StringBuilder(String.valueOf(logDir)).append(StringDecoder.decode("")).toString();
		case FLAG_2:
			return new StringBuilder(String.valueOf(logDir)).append(StringDecoder.decode("")).toString();
		case FLAG_4:
			return new StringBuilder(String.valueOf(logDir)).append(StringDecoder.decode("")).toString();
		case FLAG_8:
			return new StringBuilder(String.valueOf(logDir)).append(StringDecoder.decode("")).toString();
		case FLAG_16:
			return new StringBuilder(String.valueOf(logDir)).append(StringDecoder.decode("")).toString();
		case FLAG_32:
			return new StringBuilder(String.valueOf(logDir)).append(StringDecoder.decode("")).toString();
		default:
			throw new ServiceException(StringDecoder.decode(""));
		}
	}
	/**
	 * @return The internal name used for logger
	 */
	private String getLoggerName(int level) throws ServiceException {
		switch (level) {
		case FLAG_1:
			return "";
		case FLAG_2:
			return "";
		case FLAG_4:
			return "";
		case FLAG_8:
			return "";
		case FLAG_16:
			return "";
		case FLAG_32:
			return "";
		default:
			// Unknown values throw, so only the six flags are accepted; this also guards
			// getLevelMask, configureLevel and isLevelEnabled.
			throw new ServiceException(StringDecoder.decode(""));
		}
	}
	/**
	 * @return The internal name used for appender
	 */
	private String getAppenderName(int level) throws ServiceException {
		// This name is set on the appender when it is created and looked up before another one is
		// added.
		switch (level) {
		case FLAG_1:
			return "";
		case FLAG_2:
			return "";
		case FLAG_4:
			return "";
		case FLAG_8:
			return "";
		case FLAG_16:
			return "";
		case FLAG_32:
			return "";
		default:
			throw new ServiceException(StringDecoder.decode(""));
		}
	}

	/**
	 * @return The Logger associated with this log level
	 */
	private Logger getLogger(int level) throws ServiceException {
		// log4j returns the same Logger object for the same name, so changes made in
		// configureLevel show up here.
		return Logger.getLogger(getLoggerName(level));
	}

	/**
	 *  Constructor
	 */
	private LogConfig() {
	}

	/**
	 * Saves the settings store
	 */
	public void flush() {
		 SettingsStore.getInstance().save();
	}

	/**
	 * Load the log level values from persistent store
	 */
	public void loadLevels() {

		// With no stored value, 0xff (255) covers all six bits and turns debug on for every
		// stream.
		int levelMaskValue = SettingsStore.getInstance().getInt(StringDecoder.decode(""), 0xff);
		setLevelMask(levelMaskValue);

	}
	public static void main(String[] args) {
		// The private constructor can be called here, so the test uses its own instance rather
		// than the shared one; PerfLog is shut down once the loop ends.
		new LogConfig().runLoadTest();
		PerfLog.shutdown();
	}
	/**
	 * Implements a simple load test
	 */
	private void runLoadTest() {
		System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		// 50000 rounds of three messages each make 150000 log calls. When cnt is 0, 1000, 2000 and
		// so on, the loop sleeps one second and prints the count, which gives 50 pauses of at
		// least one second each.
		for(int cnt=0; cnt < 50000; cnt++) {
			PerfLog.log3(PerfLog.INFO, this, StringDecoder.decode(""));
			PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode(""));
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode(""));
			if ((cnt % 1000) == 0) {
				try {
					Thread.sleep(1000);
					System.out.println(cnt + StringDecoder.decode(""));
				} catch (InterruptedException e) {
				}
			}
		}
	}
	/**
	 * Low-level tester method
	 */
	private void logTestMessages(String id) {
		// Writes one message at each of four levels with this object as the source, then four
		// DEBUG messages that pass a string as the source instead.
		PerfLog.log3(PerfLog.DEBUG, this, new StringBuilder(StringDecoder.decode("")).append(id).toString());
		PerfLog.log3(PerfLog.INFO, this, new StringBuilder(StringDecoder.decode("")).append(id).toString());
		PerfLog.log3(PerfLog.WARN, this, new StringBuilder(StringDecoder.decode("")).append(id).toString());
		PerfLog.log3(PerfLog.ERROR, this, new StringBuilder(StringDecoder.decode("")).append(id).toString());

		PerfLog.log3(PerfLog.DEBUG, "", new StringBuilder(StringDecoder.decode("")).append(id).toString());
		PerfLog.log3(PerfLog.DEBUG, "", new StringBuilder(StringDecoder.decode("")).append(id).toString());
		PerfLog.log3(PerfLog.DEBUG, "", new StringBuilder(StringDecoder.decode("")).append(id).toString());
		PerfLog.log3(PerfLog.DEBUG, "", new StringBuilder(StringDecoder.decode("")).append(id).toString());

	}
}
