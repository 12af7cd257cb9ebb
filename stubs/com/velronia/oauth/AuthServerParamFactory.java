/*
 * Stand-in for the OAuth sign-in client, whose sign-in service is not part of this source and
 * is not rebuilt: no server parameters can be fetched, so OAuth login always falls back to the
 * local login page.
 */
package com.velronia.oauth;

import com.velronia.errors.CodedException;

import java.io.IOException;

public class AuthServerParamFactory {

	public AuthServerParams fetchParams(String serverUrl) throws IOException, CodedException {
		throw new CodedException("OAuth sign-in service not available: " + serverUrl);
	}
}
