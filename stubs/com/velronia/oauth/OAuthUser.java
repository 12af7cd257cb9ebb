/*
 * Stand-in for the OAuth sign-in client (see AuthServerParamFactory): a user signed in by OAuth.
 */
package com.velronia.oauth;

import java.io.Serializable;

public class OAuthUser implements Serializable {

	private static final long serialVersionUID = 1L;

	private String userId, fullName, email;

	public String getUserId() { return userId; }
	public String getFullName() { return fullName; }
	public String getEmail() { return email; }
}
