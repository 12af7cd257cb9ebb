/*
 * Checks that RingBuffer keeps only its newest capacity elements and that resize raises the
 * capacity. Twelve strings go into a ten-slot buffer, so toArray must hold ten entries.
 */
package com.velronia.util;

import com.velronia.errors.ServiceException;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class CircularBufferTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}
	
	public void testCircularBuffer() {
		Object obj[] = null;
		int capacity = 10;
		
		try {
			RingBuffer rb = new RingBuffer(capacity);
			for (int i=1; i<=12; i++) {
				String element = new StringBuilder().append(i).toString();
				rb.add(element);
			}
			
			obj = rb.toArray();
			assertEquals(capacity, obj.length);
			assertEquals(StringDecoder.decode(""), rb.get(0));
			rb.add(StringDecoder.decode(""));
			assertEquals(StringDecoder.decode(""), rb.get(0));
			
			rb.resize(capacity+2);
			// i takes 13 and 14, so two elements fill the two slots added by resize to the ten the
			// buffer already held, and toArray must hold twelve.
			for (int i=capacity+3; i<capacity+5; i++) {
				String element = new StringBuilder().append(i).toString();
				rb.add(element);
			}
			obj = rb.toArray();
			assertEquals(capacity+2, obj.length);
			
		} catch (ServiceException c) {
			fail(c.getMessage());
		}
		
	}
	
	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
