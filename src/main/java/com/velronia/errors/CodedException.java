package com.velronia.errors;

/**
 * Checked exception that can carry a numeric error code in addition to its message.
 * The code is zero when none was given.
 */
public class CodedException extends Exception {   		

	public static final int ERROR_GENERAL	= 1000000; 
	public static final int ERROR_CONFIG	= 1000001; 
	public static final int ERROR_IO		= 1000002;
	public static final int ERROR_PARSE		= 1000003;
	public static final int ERROR_NETWORK	= 1000004;
	public static final int ERROR_TIMEOUT	= 1000005;



	private int errorCode = 0; 

	public CodedException(String message, Throwable t) {
		super (message, t);	
	}
	
	
	
	/**
	 * @param message
	 * @param errorCode
	 */
	public CodedException (String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}


	/**
	 * Creates an exception without an error code.
	 * @param message
	 */
	public CodedException(String message) {
		super(message);
		
	}
	public CodedException(String message, int errorCode, Throwable cause) {
		super (message, cause);
		this.errorCode = errorCode;

	}
	public int getErrorCode() {
		return errorCode;
	}
}
