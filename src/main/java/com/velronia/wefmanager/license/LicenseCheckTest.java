/*
 * Asserts that isPastDailyCutoff returns true, so this test passes only when run after 8:00 local
 * time.
 */
package com.velronia.wefmanager.license;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class LicenseCheckTest {

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testLicenseCheck() {
		LicenseManager manager = new LicenseManager();
		Assert.assertTrue( manager.isPastDailyCutoff());
	}

	@Before
	public void setUp() throws Exception {
	}

}
