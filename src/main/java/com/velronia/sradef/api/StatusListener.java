package com.velronia.sradef.api;

/**
 * interface allows other objects to get notified of the status of an action
 * 
 *
 */

public interface StatusListener {
	void onStart();
	void onStop();
	void onFinish();
	void reset();
	void setProgress(int value);
	void onDataDirReady();
}
