package com.velronia.cache4;

import java.util.ArrayList;
import java.util.List;

/**
 * A copy of the records of a {@link DataStore} at one time.
 */
public class StoreView {

	private final List<CacheEntry> entries;

	StoreView(final List<CacheEntry> entries) {
		// Copied, so later changes to the store do not show in the view.
		this.entries = new ArrayList<CacheEntry>(entries);
	}

	public int size() {
		return entries.size();
	}

	public CacheEntry get(final int index) {
		return entries.get(index);
	}
}
