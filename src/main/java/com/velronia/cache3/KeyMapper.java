/*
 * Maps one key string to another through transformKey.
 */
package com.velronia.cache3;

public interface KeyMapper {
	
	public String transformKey(String key);
}
