/*
 * Checks HeaderReader against sample header files in one directory. It asserts that named headers
 * are found, that the recipient is either read or comes back null, and that extractAddressPart
 * pulls the expected address out of a header value.
 */
package com.velronia.mail.attach;

import com.velronia.util.FileUtils2;

import java.io.File;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class HeaderReaderTest extends TestCase {
	
	public HeaderReaderTest() {
		super();
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testHeaderParsing() {
		File dir = new File(StringDecoder.decode(""));
		File f = null;
		HeaderReader reader;
		//Checks simple header
		f = new File(dir, StringDecoder.decode(""));
		reader = new HeaderReader(f);
		// The first sample must carry a recipient value, while the second asserts null, so a
		// missing recipient is reported as null rather than as an error.
		assertNotNull(reader.getHeader(StringDecoder.decode("")));
		assertEquals(StringDecoder.decode(""), reader.getRecipient());

		f = new File(dir, StringDecoder.decode(""));
		reader = new HeaderReader(f);
		assertNotNull(reader.getHeader(StringDecoder.decode("")));
		assertNull(reader.getRecipient());			
	}

	public void testHeaderRoundTrip() {
		File dir = new File(StringDecoder.decode(""));
		File f = null;
		HeaderReader reader;
		String str;
		
		f = new File(dir, StringDecoder.decode(""));
		reader = new HeaderReader(f);
		str = reader.getHeader(StringDecoder.decode(""));
		assertNotNull(str);
		String expected = StringDecoder.decode("");
		// Before the comparison, the expected address must also pass FileUtils2.isValidPath with
		// the flag set.
		assertTrue(FileUtils2.isValidPath(expected, true));
		assertEquals(expected, reader.extractAddressPart(str));	
		
		f = new File(dir, StringDecoder.decode(""));
		reader = new HeaderReader(f);
		str = reader.getHeader(StringDecoder.decode(""));
		assertNotNull(str);
		assertEquals(StringDecoder.decode(""), reader.extractAddressPart(str));	
		
		f = new File(dir, StringDecoder.decode(""));
		reader = new HeaderReader(f);
		str = reader.getHeader(StringDecoder.decode(""));
		assertNotNull(str);
		assertEquals(StringDecoder.decode(""), reader.extractAddressPart(str));	
		
	}
}
