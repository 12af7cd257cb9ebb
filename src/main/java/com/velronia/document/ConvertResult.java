/*
 * Mutable holder for one conversion's outcome: status, success flag, result code, error message
 * and extracted text. It starts as PENDING, unsuccessful and NONE. DocumentConverter sets the
 * status and message when a step fails, and the success flag and text when it completes.
 */
package com.velronia.document;

public class ConvertResult {

	private Status status = Status.PENDING;
	private boolean success = false;
	private ResultCode code = ResultCode.NONE;
	private String errorMessage;
	
	private String text;
	
	public String getText() {
		return text;
	}
	
	public void setSuccess(boolean success) {
		this.success = success;
	}
	
	public Status getStatus() {
		return status;
	}
	
	public void setCode(ResultCode code) {
		this.code = code;
	}
	
	public void setStatus(Status status) {
		this.status = status;
	}
	
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	public ResultCode getCode() {
		return code;
	}
	
	public boolean isSuccess() {
		return this.success;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}

	public void setText(String text) {
		this.text = text;
	}
	
	
}
