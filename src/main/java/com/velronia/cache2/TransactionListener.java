package com.velronia.cache2;

/**
 * Hears the commands sent to and the replies read from a mail server.
 */
public interface TransactionListener {

	void onCommand(String message);

	void onResponse(String message);

	/**
	 * The sent and received forms default to onCommand and onResponse.
	 */
	default void onSent(String message) {
		onCommand(message);
	}

	default void onReceived(String message) {
		onResponse(message);
	}
}
