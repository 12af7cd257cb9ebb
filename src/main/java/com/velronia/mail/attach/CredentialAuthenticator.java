/*
 * Hands javax.mail one fixed user name and password whenever a session asks for authentication.
 */
package com.velronia.mail.attach;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Authenticator that returns a fixed user name and password
 */
class CredentialAuthenticator extends Authenticator {

	String password;
	String username;

	@Override
	public PasswordAuthentication getPasswordAuthentication() {
		// Each call builds a new PasswordAuthentication from the current field values.
		return new PasswordAuthentication(username, password);
	}

	public CredentialAuthenticator(String username, String password) {
		super();
		this.username = username;
		this.password = password;
	}

}
