/*
 * Checked I/O exception for client failures, with or without a message.
 */
package com.velronia.cache2;

import java.io.IOException;

public class ClientException extends IOException {
	public ClientException(String message) {
		super(message);
	}

	public ClientException() {
	}

}
