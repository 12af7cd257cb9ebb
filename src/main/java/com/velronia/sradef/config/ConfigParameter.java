/*
 * Holds one configuration setting as a name, a value and a short type code. ConfigFileStore fills
 * it while loading XML and falls back to TYPE_TEXT when the type can't be parsed.
 */
package com.velronia.sradef.config;

public class ConfigParameter {

	private String name;
	private String value;
	/**
	 * Stays 0, which matches none of the TYPE_ constants, until setType is called.
	 */
	private short type;
	
	public static final short TYPE_TEXT = 1;
	public static final short TYPE_SECURE = 2;
	public static final short TYPE_NUMBER = 3;
	public static final short TYPE_FLAG = 4;

	public void setValue(String avalue) {
		this.value = avalue;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public short getType() {
		return this.type;
	}

	public void setType(short atype) {
		this.type = atype;
	}

	public String getValue() {
		return this.value;
	};

}
