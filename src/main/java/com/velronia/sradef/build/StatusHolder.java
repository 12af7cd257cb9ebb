/*
 * Mutable status record; a new instance starts with StatusCode.DEFAULT, a null message and level
 * 0.
 */
package com.velronia.sradef.build;

public class StatusHolder {

	private StatusCode code;
	private String message;
	private int level;

	public StatusHolder() {
		setCode(StatusCode.DEFAULT);
	}

	public StatusCode getCode() {
		return code;
	}

	public void setCode(StatusCode code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int logLevel) {
		this.level = logLevel;
	}

}
