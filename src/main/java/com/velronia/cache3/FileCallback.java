/*
 * Receives a file with an integer state; STATE_READY is the only state defined here.
 */
package com.velronia.cache3;

import java.io.File;

public interface FileCallback {

	public static final int STATE_READY = 1;
	
	void onFileEvent(File entry, int state);
}
