package com.velronia.document;

/**
 * The detail code of a conversion result.
 */
public enum ResultCode {
	/**
	 * This is the only code there is.
	 */
	NONE
}
