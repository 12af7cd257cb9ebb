/*
 * Checked exception for service failures, with a message and optional cause.
 */
package com.velronia.errors;

public class ServiceException extends Exception{

	public ServiceException(final String msg, final Throwable cause) {
		super(msg,cause);
	}

	public ServiceException(final String msg) {
		super(msg);
	}
	

}
