/*
 * A single test asserting that BrowserLauncher.openViaEnvironment reports success for one fixed
 * argument. setUp and tearDown only defer to TestCase.
 */
package com.velronia.util;

import static unnamed.Literals.decode;

import junit.framework.TestCase;

public class TATest extends TestCase {

	/*
	 * (non-Javadoc)
	 * 
	 * @see junit.framework.TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see junit.framework.TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
    public void testCheck() {
		BrowserLauncher l = new BrowserLauncher();
		boolean ok = l.openViaEnvironment(decode(""));
		assertTrue(ok);
	}
	
	

}
