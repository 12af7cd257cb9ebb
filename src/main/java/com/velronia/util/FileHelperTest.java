package com.velronia.util;

import java.io.File;

import junit.framework.TestCase;

/**
 * Junit test cases for FileLookup.
 *
 */
public class FileHelperTest extends TestCase {
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see junit.framework.TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}
	
	/**
	 * Checks the result of a file lookup.
	 *
	 */
	public void testLookup() {
		FileLookup flhelp = new FileLookup();
		File path = new File(unnamed.A.F(""),unnamed.A.F(""));
		LookupResult result = flhelp.lookup(path);
		
		assertEquals(LookupResult.FOUND,result);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see junit.framework.TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}
}
