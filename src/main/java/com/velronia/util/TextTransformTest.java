/*
 * Checks two helpers on the shared HitCounter instance. stripKeyType must map sample keys to
 * expected strings and a null key to the empty string. keyTypeName must return an expected name
 * for one key and the empty string for two others.
 */
package com.velronia.util;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class TextTransformTest extends TestCase
{

	@Override
	protected void tearDown() throws Exception
	{
		super.tearDown();
	}

	public void testNormalizeValues()
	{

		String s = StringDecoder.decode("");
		// Each call goes through getInstance, so every assertion here uses the same HitCounter.
		String s2 = HitCounter.getInstance().stripKeyType(s);

		assertEquals(StringDecoder.decode(""), s2);

		s = StringDecoder.decode("");
		s2 = HitCounter.getInstance().stripKeyType(s);
		assertEquals( StringDecoder.decode(""), s2);

		// A null key yields an empty string.
		s2 = HitCounter.getInstance().stripKeyType(null);
		assertEquals("", s2);

	}

	public void testTrimValues()
	{

		String s = StringDecoder.decode("");
		String s2 = HitCounter.getInstance().keyTypeName(s);
		assertEquals( StringDecoder.decode(""), s2);

		s = StringDecoder.decode("");
		assertEquals("", HitCounter.getInstance().keyTypeName(s));

		s = StringDecoder.decode("");
		s2 = HitCounter.getInstance().keyTypeName(s);
		assertEquals("", s2);

	}

	@Override
	protected void setUp() throws Exception
	{
		super.setUp();
	}
}
