package com.velronia.http.client;

/**
 * One header line of a rules file: a name and a value split at a separator.
 */
public class HeaderRule {

	private String name;
	private String value;

	public HeaderRule() {
	}

	public HeaderRule(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * Reads the rule from a line of the form NAME SEP VALUE.
	 * @return false when the line has no separator or no name
	 */
	public boolean parse(String line, String sep) {
		int i = line.indexOf(sep);
		// -1 (not found) and 0 (at the start) both mean there is no name.
		if (i <= 0) {
			return false;
		}
		name = line.substring(0, i).trim();
		// sep may be longer than one char; the value starts after all of it.
		value = line.substring(i + sep.length()).trim();
		// A name of blanks only trims to empty and gives false, although name and value are set
		// anyway.
		return name.length() > 0;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
