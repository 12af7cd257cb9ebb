/*
 * JUnit 3 test that runs each converter subclass on a sample file, asserts success and prints the
 * extracted text.
 */
package com.velronia.document;

import java.io.File;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class DocumentConverterTest extends TestCase {

	/*
	 * @see TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/*
	 * @see TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testConvert() {
		
		ConvertResult res = null;
		// The assignment inside the assertion keeps the result, so its text can be printed once
		// the check has passed.
		assertTrue((res = new SingleFileConverter().convert(new File(StringDecoder.decode("") ,StringDecoder.decode("")))).isSuccess());
		System.out.println(res.getText());
		
		System.out.println();
		System.out.println();
		
		assertTrue((res = new MultiFileConverter().convert(new File(StringDecoder.decode("") ,StringDecoder.decode("")))).isSuccess());
		System.out.println(res.getText());
	}

}
