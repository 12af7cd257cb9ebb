/*
 * Mutable holder of three strings (name, title and code), with a getter and a setter for each.
 */
package com.velronia.sradef.build;

/**
 * Holds a name, a title and a code.
 */
public class NamedRecord {
	private String name;
	private String title;
	private String code;

	/**
	 * Arguments come in the order name, code, title, so a caller who passes the title second swaps
	 * title and code.
	 */
	public NamedRecord(String name, String code, String title) {
		super();
		this.code = code;
		this.name = name;
		this.title = title;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return this.name;
	}

	public String getTitle() {
		return this.title;
	}

	public void setCode(String value) {
		this.code = value;
	}

	public void setName(String value) {
		this.name = value;
	}

	public void setTitle(String value) {
		this.title = value;
	}
}
