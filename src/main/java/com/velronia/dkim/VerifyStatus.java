package com.velronia.dkim;

/** The outcome of {@link DkimSigner#verify(byte[])}. */
public enum VerifyStatus {
	NO_SIGNATURE, VERIFIED, PERM_FAIL, TEMP_FAIL, ERROR;

	/** Names the signing test uses for a verified and a failed signature. */
	public static final VerifyStatus VALID = VERIFIED;
	/**
	 * These are aliases, so VALID == VERIFIED and INVALID == PERM_FAIL, and values() lists only
	 * the five.
	 */
	public static final VerifyStatus INVALID = PERM_FAIL;
}
