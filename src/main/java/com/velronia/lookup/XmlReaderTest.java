/*
 * Tests XmlDocument parsing from a string and from a file stream. It reads values through queries
 * and expects isValid to be false for the inputs that should fail.
 */
package com.velronia.lookup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import junit.framework.TestCase;

import strings.StringDecoder;

public class XmlReaderTest extends TestCase {

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testRoundTrip() {
		XmlDocument doc = XmlDocument.parse(StringDecoder.decode(""));
		String query = StringDecoder.decode("");
		String hash = doc.queryText(query);
		assertEquals(StringDecoder.decode(""), hash);

		XmlDocument other = XmlDocument.parse(StringDecoder.decode(""));
		assertFalse(other.isValid());
	}

	public void testLoadFromFile() {
		File dir = new File(StringDecoder.decode(""));
		File data = new File(dir, StringDecoder.decode(""));

		try {
			// A system property is set before the first parse. It is later changed and the same
			// file is parsed again, and the test expects that second parse to be invalid.
			System.setProperty(StringDecoder.decode(""), "");
			FileInputStream in = new FileInputStream(data);
			XmlDocument doc = new XmlDocument(in);

			String hash = doc.queryValue("");
			assertEquals(StringDecoder.decode(""), hash);

			System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));

			in = new FileInputStream(data);
			assertFalse(new XmlDocument(in).isValid());
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
			fail(e.getMessage() + StringDecoder.decode(""));
		}
	}
}
