/*
 * A JUnit 3 test that runs UrlProbe.probeUrl on a decoded string, asserts that the probe reports a
 * non-empty server, and prints the server and status code. A CodedException from the probe becomes
 * a test failure carrying its message.
 */
package com.velronia.codec;

import com.velronia.errors.CodedException;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class LicenseTest extends TestCase {

	public void testGeneratedInfo() {
		UrlProbe probe = new UrlProbe();
		try {

			probe.probeUrl(StringDecoder.decode(""));

			assertTrue(probe.getServer().length() > 0);

			System.out.println(StringDecoder.decode("") + probe.getServer());
			System.out.println(StringDecoder.decode("") + probe.getStatusCode());

		} catch (CodedException ce) {
			fail(ce.getMessage());
		}

	};

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
