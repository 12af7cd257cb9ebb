/*
 * Callback interface told when a hit is counted and when it is allowed, each time with item,
 * table, key, count and a status byte, and asked for two integer settings.
 */
package com.velronia.util;

public interface UsageListener { 
	void onHitCounted(String item, String table, String key, int count, byte status);
	void onHitAllowed(String item, String table, String key, int count, byte status);
	int getMaxCount();
	int getResetMinutes();
}
