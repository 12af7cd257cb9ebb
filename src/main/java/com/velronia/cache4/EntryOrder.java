package com.velronia.cache4;

import java.util.Comparator;

/**
 * The order of the records of a {@link DataStore}: by id.
 */
public class EntryOrder implements Comparator<CacheEntry> {

	public int compare(final CacheEntry a, final CacheEntry b) {
		// Integer.compare avoids the overflow that subtracting ids of opposite sign could cause.
		return Integer.compare(a.id, b.id);
	}
}
