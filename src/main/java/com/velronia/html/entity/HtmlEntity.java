package com.velronia.html.entity;

/**
 * A named HTML character reference and the character it stands for.
 */
public class HtmlEntity {

	private final String name;
	private final int codePoint;

	/**
	 * Both values are stored as given.
	 */
	public HtmlEntity(String name, int codePoint) {
		this.name = name;
		this.codePoint = codePoint;
	}

	public String getName() {
		return name;
	}

	public int getCodePoint() {
		return codePoint;
	}
}
