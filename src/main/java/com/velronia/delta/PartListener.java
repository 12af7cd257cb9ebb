/*
 * Callback that reports progress for one part, giving bytes against file size under an id.
 */
package com.velronia.delta;

public interface PartListener {
	public void onPartProgress (int id, int bytes, int fileSize);
}
