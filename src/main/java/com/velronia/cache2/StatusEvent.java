/*
 * Event that carries a message and either a numeric code or a string token, depending on which
 * constructor built it. A token event has code 0, and a code event has a null token. isCodeMode is
 * simply the inverse of isTokenMode.
 */
package com.velronia.cache2;

import java.util.EventObject;

public class StatusEvent extends EventObject {

	private int code;
	private String token;
	
	private boolean tokenMode;
	
	private String message;
	public StatusEvent(Object source, int code, String message) {
		super(source);
		this.code = code;
		this.message = message;
		tokenMode = false;
		token = null;
		
	}
	public StatusEvent(Object source, String token, String message) {
		super(source);
		this.code = 0;
		this.message = message;
		tokenMode = true;
		this.token = token;
		
	}

	public int getCode() {
		return code;
	}
	
	public String getMessage() {
		return message;
	}
	
	public boolean isCodeMode() {
		return isTokenMode() ? false : true;
	}
	public String getToken() {
		return token;
	}
	public boolean isTokenMode() {
		return tokenMode;
	}
}
