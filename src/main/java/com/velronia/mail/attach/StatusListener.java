package com.velronia.mail.attach;

/**
 * Receives status updates during the course of an operation.
 *
 */
public interface StatusListener {

	public void onProgress(int percent);

	public void onMessage(String message);

	public void onErrorCode( int errorCode );

}
