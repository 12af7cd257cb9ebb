/*
 * Exercises ProcessRunner against external commands. One test checks the return value of a plain
 * run and of a run given a time limit; the other sends the process output into two byte streams
 * and checks the exit code. The captured text is only printed and never asserted.
 */
package com.velronia.util;

import java.io.ByteArrayOutputStream;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class CommandRunnerTest extends TestCase {
	public void testExitAndTimeout () {
		String[] command = new String [] {
				StringDecoder.decode(""), 
				StringDecoder.decode(""), 
				StringDecoder.decode("")
			}; 
		// A plain run must return 0; the two StringBuffers are created and dropped in place, so
		// only the return value is checked.
		assertEquals (0, new ProcessRunner().run(command, new StringBuffer (), new StringBuffer ()));
		
		command = new String [] {
				StringDecoder.decode(""), 
				StringDecoder.decode(""), 
				StringDecoder.decode("")
			};
		// Same call shape with 5000 as the extra last argument; the test requires exactly -100
		// back.
		assertEquals (-100, new ProcessRunner().runWithTimeout(command, new StringBuffer (), new StringBuffer (), 5000));
	}
	
	
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testRunWithOutput() {
		String[] command = new String [] {
				StringDecoder.decode(""), 
				StringDecoder.decode(""), 	
				StringDecoder.decode(""), 				
				StringDecoder.decode(""), 
				StringDecoder.decode(""), 
				StringDecoder.decode("")
			}; 
		ProcessRunner runner = new ProcessRunner ();
		ByteArrayOutputStream baos = new ByteArrayOutputStream ();
		ByteArrayOutputStream err = new ByteArrayOutputStream ();
		int retCode = runner.run(command, baos, err, null, new String[] {StringDecoder.decode("")}, 0);
		// The expected exit code is 5; any other code fails the test before anything is printed.
		assertEquals (5, retCode);
		String out = new String (baos.toByteArray());
		String errOut = new String (err.toByteArray());
		// Both streams were already turned into strings above, so this 500 ms pause does not
		// change what gets printed.
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.out.println (StringDecoder.decode("") + out);
		System.out.println (StringDecoder.decode("") + errOut);		
		
	}

}
