/*
 * Holds one header's name and value, whether read from an answer or added to a request.
 */
package com.velronia.http.client;

/** One HTTP header line. */
public class Header2 {

	private final String name;
	private final String value;

	public Header2(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		// The trailing CRLF ends the header line.
		return name + ": " + value + "\r\n";
	}
}
