/*
 * Base class for JUnit tests; its per-test setUp and tearDown hooks do nothing.
 */
package com.velronia.wefmanager.cache;

import org.junit.After;
import org.junit.Before;

public class TestBase {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

}
