package com.velronia.largefile;

/**
 * The answer of the large-file server to an upload.
 */
public enum SendStatus {
	/**
	 * One answer per upload.
	 */
	OK, RETRY, PENDING, ERROR
}
