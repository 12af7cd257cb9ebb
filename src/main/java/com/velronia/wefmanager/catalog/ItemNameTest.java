/*
 * Tests the static name helpers of TrackedItem with JUnit. extractSuffix works on the text after
 * the first dollar sign and gives an empty string when there is none. stripSuffix keeps the text
 * before that sign, or returns the name unchanged.
 */
package com.velronia.wefmanager.catalog;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class ItemNameTest {

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testExtractSuffix() {
		Assert.assertEquals(StringDecoder.decode(""), TrackedItem.extractSuffix(StringDecoder.decode("")));
		Assert.assertEquals(StringDecoder.decode(""), TrackedItem.extractSuffix(StringDecoder.decode("")));
		Assert.assertEquals(StringDecoder.decode(""), TrackedItem.extractSuffix(StringDecoder.decode("")));
		Assert.assertEquals("", TrackedItem.extractSuffix(StringDecoder.decode("")));
		Assert.assertEquals("", TrackedItem.extractSuffix(StringDecoder.decode("")));
	}

	@Before
	public void setUp() throws Exception {
	}

	@Test
	public void testStripSuffix() {
		Assert.assertEquals(StringDecoder.decode(""), TrackedItem.stripSuffix(StringDecoder.decode("")));
		// stripSuffix gives an empty string only for an input that is empty or starts with the
		// dollar sign.
		Assert.assertEquals("", TrackedItem.stripSuffix(StringDecoder.decode("")));
		Assert.assertEquals(StringDecoder.decode(""), TrackedItem.stripSuffix(StringDecoder.decode("")));
		Assert.assertEquals(StringDecoder.decode(""), TrackedItem.stripSuffix(StringDecoder.decode("")));
		Assert.assertEquals(StringDecoder.decode(""), TrackedItem.stripSuffix(StringDecoder.decode("")));
	}
}
