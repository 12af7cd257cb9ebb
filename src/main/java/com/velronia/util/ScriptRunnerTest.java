/*
 * A smoke test of the ShellExecutor singleton: it asserts the executor is ready, runs one command
 * and prints the returned code and both buffers, asserting nothing about the results.
 */
package com.velronia.util;

import com.velronia.core.util.ShellExecutor;

import junit.framework.TestCase;

public class ScriptRunnerTest extends TestCase {

	public void testScript() { 
		assertTrue( unnamed.A.F(""), ShellExecutor.getInstance().isReady());
		
		// Both buffers are passed to run, and their contents are printed afterwards.
		StringBuffer cmd = new StringBuffer(); 
		StringBuffer out = new StringBuffer(); 
		int i = ShellExecutor.getInstance().run(unnamed.A.F(""), cmd, out, true);
		System.out.println( unnamed.A.F("") + i);
		System.out.println( unnamed.A.F("") + cmd.toString());
		System.out.println( unnamed.A.F("") + out.toString());
	}
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}
}
