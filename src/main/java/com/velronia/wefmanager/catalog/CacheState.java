package com.velronia.wefmanager.catalog;

/** The two-factor state of a folder's account (CacheFolder.getState). */
public enum CacheState
{
	/**
	 * Adding or reordering constants changes their ordinal() and values() order.
	 */
	ABSENT, ALLOWED, BLOCKED, DEFERRED, LOCKED
}
