package com.velronia.security;

/** The two-factor login state of an admin account, see {@link AdminManager#getLoginStatus(String)}. */
public enum LoginStatus {
	/**
	 * Codes are given explicitly, so reordering the constants keeps each getCode() value.
	 */
	DISABLED(0), ACTIVE(1), EXPIRED(2);

	private final int code;

	LoginStatus(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
