package com.velronia.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps track of the patterns in use: acquire registers a user of a pattern and
 * returns the id under which release ends that use.
 */
public class RegexCache {

	private static final RegexCache instance = new RegexCache();

	private final Map<String, Integer> users = new HashMap<String, Integer>();

	public static RegexCache getInstance() {
		return instance;
	}

	/**
	 * @param exclusive true to wait until no one else uses the pattern
	 * @return the id to release the pattern with
	 */
	public synchronized String acquire(String pattern, boolean exclusive) {
		// Rechecked after each wake-up, since another user may have taken the pattern first.
		while (exclusive && users.containsKey(pattern)) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				// An interrupt stops the wait and the pattern is taken anyway, with the interrupt
				// flag kept.
				break;
			}
		}
		users.merge(pattern, 1, Integer::sum);
		// The id is the pattern itself.
		return pattern;
	}

	public synchronized void release(String id) {
		// When the count reaches zero the entry is removed and waiters are woken; they are also
		// woken for an id that was not held.
		if (users.computeIfPresent(id, (k, n) -> n > 1 ? n - 1 : null) == null) {
			notifyAll();
		}
	}
}
