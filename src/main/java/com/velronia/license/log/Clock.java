/*
 * Returns the current time in milliseconds; the name argument is ignored.
 */
package com.velronia.license.log;

public class Clock {

	public static long timestamp(String name) {
		return System.currentTimeMillis();
	}

}
