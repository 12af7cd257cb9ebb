package com.velronia.license.core;

import java.util.List;

public interface Messenger {
	/**
	 * Prints the error message 
	 * @param error
	 */
	public void printError(String error);

	/**
	 * Returns true if this messenger is active.
	 */
	public boolean isActive();

	/**
	 * Requests the use key for the product
	 * @param name user's name
	 * @param product for which to get the use key
	 * @return the use key
	 */
	public String requestCode(String to, String name, String product);

	/**
	 * Sends the email
	 */
	public String deliver(String mserver, String from, String to, List<String> rcpt, String subject, byte[] body);

	/**
	 * Returns true if this messenger is connected
	 * @return true if this messenger is connected 
	 */
	public boolean isConnected();

	/**
	 * Verifies the use key for the specified product
	 * @param usekey of the user
	 * @param productName for which the use key is being verified
	 * @return true if the use key is valid
	 */
	public boolean checkKey(String usekey, java.lang.String productName);
}
