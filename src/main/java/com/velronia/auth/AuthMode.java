package com.velronia.auth;

/** SMTP AUTH mechanisms of {@link DigestAuthenticator}. */
public enum AuthMode {
	LOGIN, DIGEST, HMAC, PLAIN;

	/** The mechanism name sent with AUTH. DIGEST sends user and password in one response, as PLAIN does. */
	public static String getKeyword(AuthMode mode) {
		// HMAC is announced as CRAM-MD5 and DIGEST as PLAIN; LOGIN and PLAIN go out under their
		// own names.
		switch (mode) {
		case HMAC:
			return "CRAM-MD5";
		case DIGEST:
			return "PLAIN";
		default:
			return mode.name();
		}
	}
}
