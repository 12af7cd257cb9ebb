/*
 * Carries an operation's outcome code and optional message; the no-argument constructor means
 * success, while the message constructor leaves the code at CODE_FAILURE.
 */
package com.velronia.wefmanager.recyclebin;

public class OperationResult {

	private int code = CODE_FAILURE;
	private String message;
	
	public static final int CODE_FAILURE = -1;
	public static final int CODE_SUCCESS = 1;
	
	
	public OperationResult () {
		this.code = CODE_SUCCESS;
	}

	public OperationResult (String message) {
		this.message = message;
	}
	
	public String getMessage() {		
		return message;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	public void setCode(int code) {		
		this.code = code;
	}
	
	public int getCode() {		
		return code ;		
	}
	
}
