package com.velronia.cache4;

/**
 * Defines the factory method that should be
 * implemented by descendant classes to 
 * provide the test instance.
 * 
 */
public interface TestFactory {
	public CacheTest createTest();
}
