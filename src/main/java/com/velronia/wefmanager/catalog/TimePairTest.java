/*
 * Tests TimePair parsing with JUnit. The first entry should give time 123 with flags 456, and the
 * second time 123456 with flags 0. An empty string gives zero for both, because the constructor
 * returns before parsing.
 */
package com.velronia.wefmanager.catalog;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class TimePairTest {

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testParsing() 
	{
		TimePair tp = new TimePair(StringDecoder.decode(""));
		Assert.assertEquals(123, tp.lastTime);
		Assert.assertEquals(456, tp.flags);
		
		tp = new TimePair(StringDecoder.decode(""));
		Assert.assertEquals(123456, tp.lastTime);
		Assert.assertEquals(0, tp.flags);

		tp = new TimePair("");
		Assert.assertEquals(0, tp.lastTime);
		Assert.assertEquals(0, tp.flags);

	}

	@Before
	public void setUp() throws Exception {
	}

}
