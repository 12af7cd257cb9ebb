/*
 * JUnit 3 test that loads a file into an XmlReader and prints what readText returns for an empty
 * argument and true; nothing is asserted.
 */
package com.velronia.lookup;

import java.io.File;

import junit.framework.TestCase;

public class XmlArchiveTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testArchiveRead() {
		File file = new File(unnamed.A.F(""), unnamed.A.F(""));
		XmlReader reader = new XmlReader();
		reader.loadFile(file);
		String html = reader.readText("", true) ;
		System.out.println(html);
	}

}
