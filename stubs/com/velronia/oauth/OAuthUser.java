/*
 * Stand-in for the OAuth sign-in client (see AuthServerParamFactory): a user signed in by OAuth.
 */
package com.velronia.oauth;

import java.io.Serializable;

public class OAuthUser implements Serializable {

	private static final long serialVersionUID = 1L;
}
