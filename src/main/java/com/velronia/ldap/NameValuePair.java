/*
 * A mutable holder for a name string and a value string. Either may be null until set, and
 * toString returns only the name.
 */
package com.velronia.ldap;

public class NameValuePair {
	private String name;
	private String value;
	
	public NameValuePair(){
		super();
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	public String getName() {
		return name;
	}
	
	public String getValue() {
		return value;
	}
	public void setName(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
