package com.velronia.util;

/**
 * How PathParser adjusts a path: as an absolute path, as a directory, or as both (a UNC path).
 */
public enum Mode {
	/**
	 * UNC means both adjustments at once, not a third separate one.
	 */
	ABSOLUTE, DIRECTORY, UNC
}
