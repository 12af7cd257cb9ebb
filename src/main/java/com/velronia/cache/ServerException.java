/*
 * Coded server exception with a message and an optional int code; three short constants, 5001 to
 * 5003, are declared for callers to pass.
 */
package com.velronia.cache;

import com.velronia.errors.CodedException;

public class ServerException extends CodedException {
	private static final long serialVersionUID = 1L;

	public static final short ERROR_CODE_LOW = 5001;
	public static final short ERROR_CODE_MID = 5002;

	public static final short ERROR_CODE_HIGH = 5003;

	public ServerException(String message, int code) {
		super(message, code);
	}

	public ServerException(String message) {
		super(message);
	}
}
