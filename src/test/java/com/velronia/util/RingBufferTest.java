/*
 * Checks RingBuffer's fixed capacity, toArray from oldest to newest, resize keeping the newest
 * entries, and set by index.
 */
package com.velronia.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class RingBufferTest {

	/** The event log's buffer keeps the newest entries, oldest first, also across a resize. */
	@Test
	public void keepsTheNewestEntriesInOrder() throws Exception {
		RingBuffer<String> ring = new RingBuffer<String>(3);
		for (String s : new String[] { "a", "b", "c", "d" })
			ring.add(s);
		// With capacity 3, adding "d" pushes out "a".
		assertArrayEquals(new Object[] { "b", "c", "d" }, ring.toArray());
		ring.resize(5);
		ring.add("e");
		assertArrayEquals(new Object[] { "b", "c", "d", "e" }, ring.toArray());
		// Shrinking to 2 keeps "d" and "e". Index 0 is then the oldest entry, "d", which set
		// replaces.
		ring.resize(2);
		ring.set("x", 0);
		assertArrayEquals(new Object[] { "x", "e" }, ring.toArray());
	}

	@Test(expected = com.velronia.errors.ServiceException.class)
	public void anEmptyRingIsRefused() throws Exception {
		new RingBuffer<String>(0);
	}
}
