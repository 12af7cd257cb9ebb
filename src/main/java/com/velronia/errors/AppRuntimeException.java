/*
 * Unchecked exception carrying a message and, optionally, the cause that triggered it.
 */
package com.velronia.errors;

public class AppRuntimeException extends RuntimeException {

	public AppRuntimeException (final String msg, final Throwable cause) {
		super(msg, cause);
	}

	public AppRuntimeException (final String msg) {
		super(msg);
	}
}
