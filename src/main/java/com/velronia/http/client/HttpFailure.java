package com.velronia.http.client;

/** A request that could not be carried out. */
public class HttpFailure extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message is the URL or the header line that failed.
	 */
	public HttpFailure(String message, Throwable cause) {
		super(message, cause);
	}
}
