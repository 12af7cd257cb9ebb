package com.velronia.util;

/**
 * The kinds of hits that HitLimiter counts apart.
 */
public enum HitType {
	/**
	 * Reordering these constants changes their ordinal() values.
	 */
	c, B, F, d, C, G, I
}
