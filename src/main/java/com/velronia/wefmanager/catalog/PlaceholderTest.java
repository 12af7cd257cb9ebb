/*
 * Empty JUnit test class whose single test, setup and teardown do nothing, so it always passes.
 */
package com.velronia.wefmanager.catalog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PlaceholderTest 
{

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testNothing() {
		
	}
}
