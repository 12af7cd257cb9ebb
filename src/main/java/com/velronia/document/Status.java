package com.velronia.document;

/**
 * The state of a document conversion.
 */
public enum Status {
	/**
	 * Each conversion is in one of these states.
	 */
	PENDING, NOT_FOUND, FAILED, IO_ERROR, ERROR
}
