/*
 * JUnit 3 tests for the LocalDnsResolver singleton, covering MX lookup, single-address resolution
 * and host-to-address normalization. Every name, property and expected value comes from
 * StringDecoder, so the tests depend on what those texts resolve to.
 */
package com.velronia.cache2;

import java.util.List;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class IpAddressUtilTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// setUp runs before each test method, so the system property is set again before every
		// lookup.
		System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testLookupList()  {
		String name = StringDecoder.decode("");
		List list = LocalDnsResolver.getInstance().getMxRecords(name);
		assertNotNull(list);
		// Expects exactly one MX record for the name.
		assertEquals(1, list.size());
	}
	public void testLookupSingle() {
		String name = StringDecoder.decode("");
		String ip = LocalDnsResolver.getInstance().resolveAddress(name, false);
		System.out.println(ip);
		// Either of two addresses counts as a correct answer.
		assertTrue(ip.equals(StringDecoder.decode("")) || ip.equals(StringDecoder.decode("")));
	}
	public void testHostNormalization() {
		String s = StringDecoder.decode("");
		assertEquals(StringDecoder.decode(""), LocalDnsResolver.getInstance().toIpAddress(s));
		s = StringDecoder.decode("");
		// In these two cases toIpAddress must return its input unchanged.
		assertEquals(s, LocalDnsResolver.getInstance().toIpAddress(s));
		s = StringDecoder.decode("");
		assertEquals(s, LocalDnsResolver.getInstance().toIpAddress(s));
		s = StringDecoder.decode("");
		assertEquals(StringDecoder.decode(""), LocalDnsResolver.getInstance().toIpAddress(s));
	}
}
