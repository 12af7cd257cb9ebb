/*
 * Declares one no-argument callback, onCacheEvent, for implementers to run.
 */
package com.velronia.cache3;

public interface CacheCallback {

	public void onCacheEvent();
}
