package com.velronia.core.upload;

/**
 * A multipart upload that could not be read: too large, or not a multipart request.
 */
public class UploadException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The commons-fileupload failure is kept as the cause.
	 */
	public UploadException(String message, Throwable cause) {
		super(message, cause);
	}
}
