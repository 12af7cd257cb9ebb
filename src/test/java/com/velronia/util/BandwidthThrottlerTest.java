package com.velronia.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BandwidthThrottlerTest {

	/** 150 KB sent in 1.1 s is faster than 100 KB/s: the sender waits until 1.5 s have passed */
	@Test
	public void slowsATransferThatRanLongerThanASecond() {
		long start = System.currentTimeMillis() - 1100;
		long before = System.currentTimeMillis();
		BandwidthThrottler.throttleRate(100, 150 * 1024, start);
		long waited = System.currentTimeMillis() - before;
		assertTrue("waited " + waited + " ms", waited >= 300);
	}
}
