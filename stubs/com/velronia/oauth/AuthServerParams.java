/*
 * Stand-in for the OAuth sign-in client (see AuthServerParamFactory): the parameters of an
 * OAuth server, as OAuthLogin sets them.
 */
package com.velronia.oauth;

public class AuthServerParams {

	private String clientId;
	private String clientSecret;

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}
}
