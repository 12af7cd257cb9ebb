/*
 * Decides whether the given path is stale for the given lmd value.
 */
package com.velronia.cache3;

public interface ExpiryCheck {

	boolean isStale(String path, long lmd);
}
