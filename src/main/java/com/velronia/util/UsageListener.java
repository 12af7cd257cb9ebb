package com.velronia.util;

public interface UsageListener { 
	void add(String item, String table, String key, int count, byte status);
	void update(String item, String table, String key, int count, byte status);
	int count();
	int size();
}
