package com.velronia.util;

import java.io.File;

import com.velronia.errors.CodedException;

import junit.framework.TestCase;

/**
 * JUnit test for ExternalToolRunner.
 *
 */
public class ProcessTest extends TestCase {

	/**
	 * Runs the tool on a file.
	 *
	 */
	public void testProcess() {
		final ExternalToolRunner extool = new ExternalToolRunner();
		assertTrue(extool.isToolAvailable());
		final File ctsrc = new File(unnamed.A.F(""));
		try {
			extool.processFile(ctsrc, false);
		}
		catch (final CodedException e) {
			fail(e.getMessage());
		}
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see junit.framework.TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see junit.framework.TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

}
