package com.velronia.cache2;

/**
 * Hears the progress and error messages of a client.
 */
public interface StatusListener {

	/**
	 * Called with each progress message; onError gets the failures.
	 */
	void onInfo(StatusEvent event);

	void onError(StatusEvent event);
}
