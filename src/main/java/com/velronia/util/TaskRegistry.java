package com.velronia.util;

import static unnamed.Literals.decode;

import com.velronia.cache3.CacheEntry;
import com.velronia.license.log.PerfLog;

import java.util.List;
import java.util.Vector;

/**
 * Keeps a list of registered entries and invalidates them on request.
 */

public class TaskRegistry {

	private Vector<CacheEntry> items = new Vector<CacheEntry>(29);
	private static TaskRegistry instance = null;
	
	private TaskRegistry() {
		super();
	}
	
	public static TaskRegistry getInstance() {
		if(instance == null) {
			instance = new TaskRegistry();
		}
		return instance;
	}
	
	/**
	 * Adds an entry to the registry.
	 */
	public void register(CacheEntry entry) {
		items.add(entry);
	}

	/**
	 * Removes an entry from the registry.
	 */
	public void unregister(CacheEntry entry) {
		items.remove(entry);
	}

	/**
	 * Invalidates every registered entry.
	 */
	public void runAll() {
		CacheEntry item;
		for (int i = 0; i < items.size(); i++) {
			try {
				item = items.get(i);
				item.invalidate();
			} catch (Exception e) { // Continue to invalidate other records
				PerfLog.log2(PerfLog.ERROR, this, decode("")
						+ e.getMessage(), e);
			}
		}
	}
	
	public CacheEntry getItem(int index) {
		return items.get(index);
	}
	
	public List<CacheEntry> getItems() {
		return items;
	}

}
