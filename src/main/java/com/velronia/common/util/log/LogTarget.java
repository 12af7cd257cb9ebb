package com.velronia.common.util.log;

/**
 * Where log lines go.
 */
public interface LogTarget {

	/**
	 * Takes one log line per call.
	 */
	void write(String line);
}
