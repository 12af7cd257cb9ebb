package com.velronia.auth;

/** Reply checks of an SMTP AUTH exchange: success ends it, a valid reply lets it go on. */
public final class ResultChecks {
	private ResultChecks() {
	}

	public static boolean isSuccess(int code) {
		// Only a 2xx reply ends the exchange successfully.
		return ReplyCodes.isPositive(code);
	}

	public static boolean isValid(int code) {
		// Any code outside 200 to 399, such as 535, counts as invalid.
		return ReplyCodes.isPositive(code) || ReplyCodes.isIntermediate(code);
	}
}
