package com.velronia.auth;

import java.io.IOException;

/** An I/O failure after which delivery may be tried again later. */
public class TransientIOException extends IOException {
	/**
	 * Being an IOException, it is still caught by every IOException handler; only the type tells
	 * that a retry may succeed.
	 */
	private static final long serialVersionUID = 1L;

	public TransientIOException(String message) {
		super(message);
	}
}
