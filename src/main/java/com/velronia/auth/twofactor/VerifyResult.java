package com.velronia.auth.twofactor;

/** The outcome of {@link AuthHandler#verify}. */
public enum VerifyResult {
	/**
	 * Reordering these constants changes their ordinal() values.
	 */
	SUCCESS, FAILURE, SKIPPED, INVALIDATED
}
