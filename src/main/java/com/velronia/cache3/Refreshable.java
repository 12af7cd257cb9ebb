package com.velronia.cache3;

/**
 * Provides a generic way to allow refresh 
 */
public interface Refreshable {

	public void onRefresh();
}
