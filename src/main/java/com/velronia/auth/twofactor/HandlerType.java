package com.velronia.auth.twofactor;

/**
 * How a second-factor entry is handled: j (the default handler), d (by e-mail), c (by SMS), as stored in the
 * entries (VerificationEntry, HandlerRegistry); NORMAL, BLOCK and DEFER as a user folder reads it (CacheFolder.getState).
 */
public enum HandlerType
{
	/**
	 * Reordering these constants changes their ordinal() values and how they compare.
	 */
	j, d, c, NORMAL, BLOCK, DEFER
}
