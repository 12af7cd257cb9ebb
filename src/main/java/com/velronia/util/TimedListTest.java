/*
 * Exercises PerformanceTracker by recording four marks separated by sleeps of 1000, 500, 1500 and
 * 200 ms, then printing each report line and calling dump. It asserts nothing, so it fails only if
 * one of these calls throws.
 */
package com.velronia.util;

import unnamed.StringDecoder;

import java.util.Iterator;

import junit.framework.TestCase;

public class TimedListTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/*
	 * Records a few marks on a PerformanceTracker and prints its report.
	 */
	public void testTimedList() {
		PerformanceTracker tl = new PerformanceTracker(StringDecoder.decode(""));
		FileUtils2.sleep(1 * 1000);
		tl.mark(StringDecoder.decode(""));
		FileUtils2.sleep(500);
		tl.mark(StringDecoder.decode(""));
		FileUtils2.sleep(1500);
		tl.mark(StringDecoder.decode(""));
		FileUtils2.sleep(200);
		tl.mark(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		for (Iterator i = tl.getReport().iterator(); i.hasNext();) {
			String line = (String) i.next();
			System.out.println(line);
		}
		System.out.println(StringDecoder.decode(""));
		tl.dump();
	}

}
