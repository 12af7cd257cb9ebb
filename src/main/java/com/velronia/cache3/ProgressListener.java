/*
 * Receives transfer byte counts: the bytes read so far and the upload size.
 */
package com.velronia.cache3;

public interface ProgressListener {

	public void onTransfer(long totalBytesRead, long uploadSize);
}
