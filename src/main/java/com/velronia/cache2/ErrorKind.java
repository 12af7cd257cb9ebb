package com.velronia.cache2;

/**
 * The edition a product code stands for.
 */
public enum ErrorKind {
	/**
	 * Ordinals follow this order, so reordering the constants changes them.
	 */
	STANDARD, PROFESSIONAL, ENTERPRISE, RESTRICTED, UNKNOWN
}
