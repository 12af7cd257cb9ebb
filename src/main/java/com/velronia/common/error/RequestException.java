package com.velronia.common.error;

/**
 * A request that could not be served.
 */
public class RequestException extends Exception {

	/**
	 * Fixed so that serialized instances stay readable while the fields do not change.
	 */
	private static final long serialVersionUID = 1L;

	public RequestException(String message) {
		super(message);
	}
}
