package com.velronia.util;

/** An entry that EventLog keeps: found by its title, shown by its description */
public interface Labeled {

	/**
	 * EventLog finds entries by this value; the description is only shown.
	 */
	String getTitle();

	String getDescription();
}
