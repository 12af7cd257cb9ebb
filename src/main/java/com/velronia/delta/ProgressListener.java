/*
 * Callback that receives a single progress value as a percentage.
 */
package com.velronia.delta;

public interface ProgressListener {
	public void onProgress (int percent);
}
