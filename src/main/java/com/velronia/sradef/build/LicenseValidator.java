package com.velronia.sradef.build;

/**
 * Implemented to decide whether a value is permitted.
 *
 */
public interface LicenseValidator {

	/**
	 * Returns true if permitted
	 */
	public boolean check(String accounttype);
}
