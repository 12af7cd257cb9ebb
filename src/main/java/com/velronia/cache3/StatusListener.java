/*
 * Receives progress as total and done counts, and message lines tagged with a level.
 */
package com.velronia.cache3;

public interface StatusListener {
	void onProgress (int total, int done);

	void onMessage (int level, String line);
}
