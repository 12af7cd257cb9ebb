package com.velronia.auth.twofactor;

import javax.servlet.http.HttpServletRequest;

public interface AuthHandler {
	
	public String getLabel(String configFileName);
	
	/**
	 * Verifies the code supplied by the user
	 */
	public VerifyResult verify(HttpServletRequest request, String user, String target, String value);

	
	/**
	 * Sends a code to the user at the target
	 */
	public void send(HttpServletRequest request, String user, String target);

}
