/*
 * A JUnit 3 test of TextNormalizer.requireAscii: the first input must be rejected with a
 * CodedException, and the next two must convert to their expected outputs.
 */
package com.velronia.util;

import com.velronia.errors.CodedException;

import junit.framework.TestCase;

public class ParserTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testParse() {

		TextNormalizer p = new TextNormalizer(); 
		String output = ""; 
		String input; 
		String expectedOutput;

		try {
			input =  unnamed.A.F(""); 
			output = p.requireAscii(input);
			// This is reached only if no exception was thrown; fail raises an assertion error, not
			// a CodedException, so the catch below does not swallow it.
			fail(unnamed.A.F("")); 
		}
		catch (CodedException e) { 
		}

		input = unnamed.A.F(""); 
		expectedOutput = unnamed.A.F("");
		try {
			output = p.requireAscii(input);
		} catch (CodedException e) { 
			// Failing here stops the test before the comparison runs against a stale output.
			fail(e.getMessage()); 
		}
		assertEquals(expectedOutput, output); 

		input = unnamed.A.F("");
		expectedOutput = unnamed.A.F("");
		try {
			output = p.requireAscii(input);
		} catch (CodedException e) { 
			fail(e.getMessage()); 
		}
		assertEquals(expectedOutput, output); 
	}

	/*
	 * @see TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
