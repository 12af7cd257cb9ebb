/*
 * Round-trip test for LengthPrefixedWriter and LengthPrefixedInputStream. It writes an int, a
 * length-prefixed string and a writeUTF string into a byte array, then reads them back in the same
 * order and compares each value.
 */
package com.velronia.filecache;

import com.velronia.util.FileUtils2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class TokenStreamTest extends TestCase {

	public TokenStreamTest() {
	}

	public void testRoundTrip(){
		int n = 1;
		String s = StringDecoder.decode("");
		String v = null;
		String x = StringDecoder.decode("");
		
		try {
			// The test string is passed through FileUtils2.toBytes and rebuilt as a String, and
			// that rebuilt value is what gets written and compared.
			v = new String (FileUtils2.toBytes(x),"");
		} catch (UnsupportedEncodingException e2) {
			fail(e2.getMessage());
		} catch (IOException e2) {
			fail(e2.getMessage());
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			LengthPrefixedWriter lpw = new LengthPrefixedWriter(baos);
			lpw.writeInt(n);
			lpw.writeLengthPrefixedString(v);
			// The same string goes out in both formats, so each reader is checked on identical
			// content; writeUTF uses a two-byte length with modified UTF-8.
			lpw.writeUTF(v);
			
			byte[] b = baos.toByteArray();
			ByteArrayInputStream bais = new ByteArrayInputStream(b);
			LengthPrefixedInputStream lpis = new LengthPrefixedInputStream(bais);
			// Reads must follow the write order, because neither format carries a type marker.
			int n2 = lpis.readInt();
			assertEquals(n,n2);
			String s3 = lpis.readSizedString();
			assertEquals(v, s3);
			String s4 = lpis.readUTF();
			assertEquals(v, s4);
			lpis.close();
			lpw.close();
		} catch (IOException e) {
			fail(e.getMessage());
		}

	}

	/**
	 * @see junit.framework.TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * @see junit.framework.TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

}
