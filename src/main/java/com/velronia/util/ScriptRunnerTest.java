package com.velronia.util;

import junit.framework.TestCase;

public class ScriptRunnerTest extends TestCase {

	public void testScript() { 
		assertTrue( unnamed.A.F(""), ScriptRunner.getInstance().isReady());
		
		StringBuffer cmd = new StringBuffer(); 
		StringBuffer out = new StringBuffer(); 
		int i = ScriptRunner.getInstance().run(unnamed.A.F(""), cmd, out, true);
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
