/*
 * A mutable pair of strings, used to build the ordered field lists that are passed to
 * QueryStringBuilder.
 */
package com.velronia.sradef.client;

public class NameValue {
	private String name, value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public NameValue(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
