/*
 * Generic unchecked exception wrapping a message and, optionally, an underlying cause.
 */
package com.velronia.errors;

public class UncheckedException extends RuntimeException {

	public UncheckedException(final String msg) {
		super(msg);
	}
	
	public UncheckedException(final String msg, final Throwable cause) {
		super(msg,cause);
	}
	
}
