/*
 * Unchecked exception for configuration failures, built from a message and optional cause.
 */
package com.velronia.errors;

public class ConfigurationException extends RuntimeException {
	public ConfigurationException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
	public ConfigurationException (final String msg) {
		super(msg);
	}
}
