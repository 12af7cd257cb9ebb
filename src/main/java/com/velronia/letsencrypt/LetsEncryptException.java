/*
 * Carries a Let's Encrypt failure as a message plus a numeric error code passed to CodedException,
 * optionally with the throwable that caused it.
 */
package com.velronia.letsencrypt;

import com.velronia.errors.CodedException;

public class LetsEncryptException extends CodedException {
	/**
	 * Each code constant holds a distinct value from 100 to 113, and callers pass one of them as
	 * errorCode.
	 */
	public static final int ERROR_CONFIG2  = 100;
	public static final int ERROR_IO2      = 102;
	public static final int ERROR_INPUT    = 101;
	public static final int ERROR_PROCESS  = 103;
	public static final int ERROR_TIMEOUT2 = 104;
	public static final int ERROR_SSL      = 105;
	public static final int ERROR_CERT     = 106;
	public static final int ERROR_FILE     = 107;
	public static final int ERROR_KEY      = 108;
	public static final int ERROR_PATH     = 109;
	public static final int ERROR_NETWORK2 = 110;
	public static final int ERROR_STORE    = 111;
	public static final int ERROR_SAVE     = 112;
	public static final int ERROR_RENEWAL  = 113;


	public LetsEncryptException(final String message, final int errorCode) {
		super(message, errorCode);
	}

	/**
	 * Use this form to keep the underlying exception attached as the cause.
	 */
	public LetsEncryptException(final String message, final int errorCode, final Throwable throwable) {
		super(message, errorCode, throwable);
	}
}
