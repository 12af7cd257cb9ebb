/*
 * Holds a name and a value that are fixed at construction, since there are no setters.
 */
package com.velronia.letsencrypt;

public class NameValue {

	private String name, value;

	public NameValue(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
