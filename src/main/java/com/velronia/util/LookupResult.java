package com.velronia.util;

/**
 * What a {@link FileLookup} found at a path.
 */
public enum LookupResult {
	/**
	 * There are only two outcomes, so an error cannot be reported through this type.
	 */
	FOUND, NOT_FOUND
}
