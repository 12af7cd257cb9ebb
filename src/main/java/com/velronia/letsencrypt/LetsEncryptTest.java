/*
 * JUnit 3 test case for the Let's Encrypt package, whose setUp and tearDown only delegate to
 * TestCase.
 */
package com.velronia.letsencrypt;

import junit.framework.TestCase;

public class LetsEncryptTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testLetsEncrypt() {
	}
}
