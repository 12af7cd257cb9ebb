/*
 * A single JUnit test asserts that FileCleaner.deleteMatchingFiles returns a value above zero;
 * setUp and tearDown are empty.
 */
package com.velronia.wefmanager.cache;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class LicenseCheckerTest {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testRemainingDays() {

	FileCleaner fc = new FileCleaner();
	
		Assert.assertTrue(fc.deleteMatchingFiles() > 0);
	}

}
