/*
 * Exercises BandwidthThrottler.throttleRate at 5 MiB per second. Each block sets start
 * expectedMillis in the past, calls throttleRate with an item count, and asserts that the time
 * from start to return exceeds expectedMillis by less than the tolerance. In the last four blocks,
 * extraMillis widens that tolerance for the smaller counts. Because start is already
 * expectedMillis ago, the check bounds how long the call itself takes.
 */
package com.velronia.util;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import unnamed.StringDecoder;

public class ThrottleTimingTest extends TestCase {

	public void testThrottle() {
		
		// Sets that logger to DEBUG with additivity on, so its events also pass to the parent
		// loggers' appenders.
		Logger log = Logger.getLogger(EMPTY);
		if (log != null) {
			log.setLevel(Level.DEBUG);
			log.setAdditivity(true);
		}

		// 5 * 1024 * 1024 = 5,242,880 per second, so 1,000,000 divided by this rate is about 0.19
		// s.
		long bytesPerSecond = 5*1024*1024;
		int tolerance = 400;
		
		{
			long items = 1_000_000;
			long expectedMillis = 700;
			long extraMillis = 0;
			long start = System.currentTimeMillis() - expectedMillis;	// Set the start time in the past
			BandwidthThrottler.throttleRate((int)items, bytesPerSecond, start);
			long elapsed = System.currentTimeMillis();
			// The check is one-sided: a call that returns in 50 ms gives 700 + 50 - 700 = 50,
			// under 400, and the failure message reports that excess.
			assertTrue(new StringBuilder(StringDecoder.decode(EMPTY)).append(Math.abs(elapsed - start) - expectedMillis).toString(), Math.abs(elapsed - start) - expectedMillis < tolerance);
		}
		
		{
			int items = 1_000_000;
			// Start is 700,000 ms (over 11 minutes) back, far beyond the 0.19 s figure, and the
			// call still has to return within 400 ms.
			long expectedMillis = 700_000;
			long extraMillis = 0;
			long start = System.currentTimeMillis() - expectedMillis;	// Set the start time in the past
			BandwidthThrottler.throttleRate(items, bytesPerSecond, start);
			long elapsed = System.currentTimeMillis();
			assertTrue(new StringBuilder(StringDecoder.decode(EMPTY)).append(Math.abs(elapsed - start) - expectedMillis).toString(), Math.abs(elapsed - start) - expectedMillis < tolerance);
		}
		
		{
			long items = 1_000_000;
			// 200 ms back is only slightly above the 0.19 s figure for 1,000,000, and the call
			// again gets 400 ms of headroom.
			long expectedMillis = 200;
			long extraMillis = 0;
			long start = System.currentTimeMillis() - expectedMillis;	// Set the start time in the past
			BandwidthThrottler.throttleRate((int)items, bytesPerSecond, start);
			long elapsed = System.currentTimeMillis();
			assertTrue(new StringBuilder(StringDecoder.decode(EMPTY)).append(Math.abs(elapsed - start) - expectedMillis).toString(), Math.abs(elapsed - start) - expectedMillis < tolerance);
		}
		
		{
			// 100,000 divided by the rate is about 19 ms, well within the 200 ms already elapsed.
			long items = 100_000;
			long expectedMillis = 200;
			long extraMillis = 0;
			long start = System.currentTimeMillis() - expectedMillis;	// Set the start time in the past
			BandwidthThrottler.throttleRate((int)items, bytesPerSecond, start);
			long elapsed = System.currentTimeMillis();
			assertTrue(new StringBuilder(StringDecoder.decode(EMPTY)).append(Math.abs(elapsed - start) - expectedMillis).toString(), Math.abs(elapsed - start) - expectedMillis < tolerance);
		}

		{
			int items = 10_000;
			long expectedMillis = 200;
			// Limits for the small counts: 10,000 allows 400 + 512 = 912 ms, 5,000 allows 1,424
			// ms, 500 allows 10,640 ms and 100 allows 51,600 ms.
			long extraMillis = 1024/2;
			long start = System.currentTimeMillis() - expectedMillis;	// Set the start time in the past
			BandwidthThrottler.throttleRate(items, bytesPerSecond, start);
			long elapsed = System.currentTimeMillis();
			assertTrue(new StringBuilder(StringDecoder.decode(EMPTY)).append(Math.abs(elapsed - start) - expectedMillis).toString(), Math.abs(elapsed - start) - expectedMillis < tolerance + extraMillis);	// allow extra 512 milliseconds
		}
		
		{
			int items = 5_000;
			long expectedMillis = 200;
			long extraMillis = 1024;
			long start = System.currentTimeMillis() - expectedMillis;	// Set the start time in the past
			BandwidthThrottler.throttleRate(items, bytesPerSecond, start);
			long elapsed = System.currentTimeMillis();
			assertTrue(new StringBuilder(StringDecoder.decode(EMPTY)).append(Math.abs(elapsed - start) - expectedMillis).toString(), Math.abs(elapsed - start) - expectedMillis < tolerance + extraMillis);	// allow extra 1024 milliseconds
		}
		
		{
			int items = 500;
			long expectedMillis = 200;
			long extraMillis = 1024*10;
			long start = System.currentTimeMillis() - expectedMillis;	// Set the start time in the past
			BandwidthThrottler.throttleRate(items, bytesPerSecond, start);
			long elapsed = System.currentTimeMillis();
			assertTrue(new StringBuilder(StringDecoder.decode(EMPTY)).append(Math.abs(elapsed - start) - expectedMillis).toString(), Math.abs(elapsed - start) - expectedMillis < tolerance + extraMillis);	// allow extra 10240 milliseconds
		}
		
		{
			int items = 100;
			long expectedMillis = 200;
			long extraMillis = 1024*50;
			long start = System.currentTimeMillis() - expectedMillis;	// Set the start time in the past
			BandwidthThrottler.throttleRate(items, bytesPerSecond, start);
			long elapsed = System.currentTimeMillis();
			assertTrue(new StringBuilder(StringDecoder.decode(EMPTY)).append(Math.abs(elapsed - start) - expectedMillis).toString(), Math.abs(elapsed - start) - expectedMillis < tolerance + extraMillis);	// allow extra 51200 milliseconds
		}
		
		
	}
	
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	private static final String EMPTY = "";

}
