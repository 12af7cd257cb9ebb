/*
 * A serializable holder of one key and one value, in public string fields.
 */
package com.velronia.sradef.auth;

import java.io.Serializable;

public class LoginInfo implements Serializable {
	public String key;
	public String value;
	
	// Generated serial version UID. 
	final static long serialVersionUID = 1280645236677248143L;
}
