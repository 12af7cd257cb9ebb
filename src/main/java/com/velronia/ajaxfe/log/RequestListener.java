package com.velronia.ajaxfe.log;

import javax.servlet.http.HttpServletRequest;

public interface RequestListener {

	/**
	 * Fired when log message is generated from the RequestLogger
	 * @param userAddress - Remote Address of the user making the request
	 * @param user - user Name
	 * @param label - Label
	 * @param msg - Message
	 */
	void onRequest(HttpServletRequest request, String userAddress, String user, String label, String msg);
}
