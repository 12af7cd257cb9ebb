/*
 * Stand-in for the OAuth sign-in client (see AuthServerParamFactory). It keeps the parameters it
 * is given, but with no sign-in service it never asks for a redirect and never has a user.
 */
package com.velronia.oauth;

import javax.servlet.http.HttpServletRequest;

public class OAuthManager {

	private static final OAuthManager instance = new OAuthManager();

	private AuthServerParams params;

	public static OAuthManager getInstance() {
		return instance;
	}

	public boolean isInitialized() {
		return params != null;
	}

	public void initialize(AuthServerParams params) {
		this.params = params;
	}

	public String redirectTo(HttpServletRequest request) {
		return null;
	}

	public OAuthUser getLoggedInUser(HttpServletRequest request) {
		return null;
	}
}
