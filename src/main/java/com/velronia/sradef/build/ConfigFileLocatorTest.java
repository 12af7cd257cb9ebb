/*
 * Checks that ConfigFileLocator.locateConfigFile returns a non-null file that exists, then prints
 * its absolute path; the setUp and tearDown hooks are empty.
 */
package com.velronia.sradef.build;

import java.io.File;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ConfigFileLocatorTest {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testFileExists() {
		File file = ConfigFileLocator.locateConfigFile();
		Assert.assertNotNull(file);
		Assert.assertTrue(file.exists());
		System.out.println(file.getAbsolutePath());
	}

}
