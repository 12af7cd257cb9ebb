package com.velronia.ui;

/**
 * Told by MessagePopup's retry button which upload (its title) to send again.
 */
public interface Notifier {

	/**
	 * QuickShareApp ignores the title and reloads the session's single status.
	 */
	void report(String title);
}
