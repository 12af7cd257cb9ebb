/*
 * Classifies SMTP reply codes by range: 200 to 299 positive, 300 to 399 intermediate.
 */
package com.velronia.auth;

/** SMTP reply code classes. */
public final class ReplyCodes {
	private ReplyCodes() {
	}

	public static boolean isPositive(int code) {
		return code >= 200 && code < 300;
	}

	public static boolean isIntermediate(int code) {
		return code >= 300 && code < 400;
	}
}
