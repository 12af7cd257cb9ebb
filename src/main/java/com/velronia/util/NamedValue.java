/*
 * Holds a key and a value, both of which can be replaced after construction. toString joins the
 * key and the value's own text with fixed decoded pieces.
 */
package com.velronia.util;

import unnamed.StringDecoder;

class NamedValue {
	private String key; 
	private Object value;
	
	String getKey () {
		return this.key; 
	}
	
	NamedValue (String key, Object value) {
		this.key = key; 
		this.value = value; 
	}
	
	Object getValue () {
		return this.value; 
	}
	
	void setValue (Object value) {
		this.value = value; 
	}
	
	public String toString () {
		return StringDecoder.decode("") + this.key + StringDecoder.decode("") + this.value.toString(); 
	}

	void setKey(String key) {
		this.key = key; 
	}
}
