package com.velronia.sradef.build;

/** The state a StatusHolder reports: nothing to tell, an error, or a message flagged for the user */
public enum StatusCode {
	/**
	 * Code that compares ordinals depends on this declaration order.
	 */
	DEFAULT, SUCCESS, ERROR, FLAGGED
}
