/*
 * A JUnit 3 test that builds a CidrRange from each of six decoded range strings and checks matches
 * against one decoded test string per range. Four pairs must match and two must not. Each check
 * reassigns both strings and builds a new CidrRange. setUp and tearDown only delegate to TestCase.
 */
package com.velronia.codec;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class SubnetTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testMatching() {

		String range = StringDecoder.decode("");

		CidrRange subnet = new CidrRange(range);

		String test = StringDecoder.decode("");

		assertTrue(subnet.matches(test));

		range = StringDecoder.decode("");

		subnet = new CidrRange(range);

		test = StringDecoder.decode("");

		assertTrue(subnet.matches(test));

		range = StringDecoder.decode("");

		subnet = new CidrRange(range);

		test = StringDecoder.decode("");

		assertFalse(subnet.matches(test));

		range = StringDecoder.decode("");

		subnet = new CidrRange(range);

		test = StringDecoder.decode("");

		assertTrue(subnet.matches(test));

		range = StringDecoder.decode("");

		subnet = new CidrRange(range);

		test = StringDecoder.decode("");

		assertFalse(subnet.matches(test));

		range = StringDecoder.decode("");

		subnet = new CidrRange(range);

		test = StringDecoder.decode("");

		assertTrue(subnet.matches(test));

	}
}
