/*
 * Receives a status code, a message and a further status integer together.
 */
package com.velronia.cache3;

public interface StatusCallback {
	void onStatus(int statusCode, String msg, int status);
}
