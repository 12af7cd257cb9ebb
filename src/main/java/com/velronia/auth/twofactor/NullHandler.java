/*
 * Handler that sends nothing and returns null from getLabel() and verify(), which
 * HandlerRegistry.verify() turns into false.
 */
package com.velronia.auth.twofactor;

import javax.servlet.http.HttpServletRequest;

public class NullHandler implements AuthHandler {

	@Override
	public String getLabel(String configFileName) {
		return null;
	}

	@Override
	public VerifyResult verify(HttpServletRequest request, String user, String target, String value) {
		return null;
	}

	@Override
	public void send(HttpServletRequest request, String user, String target) {
		// do nothing
	}

}
