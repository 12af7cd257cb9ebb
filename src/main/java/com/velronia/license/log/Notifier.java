/*
 * Callback receiving a logger name, message text and integer severity.
 */
package com.velronia.license.log;

public interface Notifier {
	void onEvent (String loggername, String message, int severity);
}
