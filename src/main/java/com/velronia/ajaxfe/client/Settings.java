/*
 * A serializable holder for a label and an int mode, plus the named mode constants.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

@SuppressWarnings("serial")
public class Settings implements Serializable {

	private String label;
	/**
	 * Starts at MODE_NONE. setMode stores any int without checking it against the constants.
	 */
	private int mode = MODE_NONE;
	
	final public static int MODE_NONE = 0;
	final public static int MODE_FIRST = 1;
	final public static int MODE_SECOND = 2;
	final public static int MODE_THIRD = 3;
	final public static int MODE_FOURTH = 4;
	/**
	 * Shares the value 4 with MODE_FOURTH.
	 */
	final public static int MODE_DEFAULT = 4;
	
	public void setLabel (String label) {
		this.label = label;
	}
	
	public void setMode (int mode) {
		this.mode = mode;
	}
	
	public int getMode () {
		return this.mode;
	}

	public String getLabel() {
		return label;
	}
}
