package com.velronia.http.client;

/** A user name and password, sent as HTTP Basic proxy credentials. */
public class Credentials {

	private final String user;
	private final String password;

	/**
	 * Kept as given; HttpSession2 joins them as user:password.
	 */
	public Credentials(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}
}
