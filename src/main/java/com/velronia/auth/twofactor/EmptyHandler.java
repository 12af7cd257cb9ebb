package com.velronia.auth.twofactor;

import javax.servlet.http.HttpServletRequest;

/**
 * Handler that sends nothing and whose verification always returns null
 */
public class EmptyHandler implements AuthHandler {

	@Override
	public String getLabel(String configFileName) {
		return null;
	}

	/**
	 * Never succeeds, returns null
	 */
	@Override
	public VerifyResult verify(HttpServletRequest request, String user, String target, String value) {
		return null;
	}

	/**
	 * Does nothing
	 */
	@Override
	public void send(HttpServletRequest request, String user, String target) {
		// do nothing
	}

}
