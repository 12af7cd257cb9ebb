package com.velronia.wefmanager.cli;

import com.velronia.cache3.CacheFilter;

/**
 * This interface is an abstraction for task that can be cancelled. 
 */
public interface CancelableTask extends CacheFilter {
	boolean isCancelled();
}
