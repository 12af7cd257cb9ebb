/*
 * Runs the version checker on three client paths and expects, in turn, version 1, a missing client
 * and a client that cannot run.
 */
package com.velronia.letsencrypt;

import junit.framework.TestCase;

public class OpenSSLVersionCheckerTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testOpenSSLVersion() {
		int N = new OpenSSLVersionChecker().checkVersion(unnamed.A.F(""));
		assertEquals(1, N);
		// checkVersion returns -1 only on Windows, so this check relies on running there.
		N = new OpenSSLVersionChecker().checkVersion(unnamed.A.F(""));
		assertEquals(-1, N);
		N = new OpenSSLVersionChecker().checkVersion(unnamed.A.F(""));
		assertEquals(-2, N);
	}
}
