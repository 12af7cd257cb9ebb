/*
 * JUnit 3 test that sets the activation property before each test, then looks up a DNS value for a
 * reversed name, prints it and asserts that a host is held as a static entry.
 */
package com.velronia.usage;

import com.velronia.errors.ServiceException;
import com.velronia.cache2.DnsLookup;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class UsageCacheTest extends TestCase {

	public void checkCacheAccess() {
		String host = StringDecoder.decode("");
		
		try {
			host = DnsLookup.reverseName(host) + StringDecoder.decode("");
			String license = DnsLookup.getInstance().lookupValue("", host);
			System.out.println(license);
			
			// A ServiceException is only printed, so a lookup failure does not fail the test.
			assertTrue(UsageCache.getInstance().isAllowedOfType(StringDecoder.decode(""), false, UsageCache.Entry.TYPE_STATIC));
		} catch (ServiceException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void setUp() throws Exception {
		// Set before super.setUp so the property is in place before the test first reaches
		// getInstance.
		System.setProperty(UsageCache.PROPERTY_KEY, StringDecoder.decode(""));
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
