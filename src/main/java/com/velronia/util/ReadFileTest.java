/*
 * Reads a file's text, sets a system property, and prints the result of
 * QuotedPrintable.decodeMimeText; nothing is asserted, and read errors are only printed.
 */
package com.velronia.util;

import java.io.FileNotFoundException;
import java.io.IOException;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class ReadFileTest extends TestCase {

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testReadFile() {
		try {
			String s = FileUtils2.readFileText(StringDecoder.decode(""));
			// Set after reading and before decoding, so only the decoding step runs with it.
			System.setProperty("", StringDecoder.decode(""));
			System.out.println(QuotedPrintable.decodeMimeText(s));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	protected void setUp() throws Exception {
		super.setUp();
	}
}
