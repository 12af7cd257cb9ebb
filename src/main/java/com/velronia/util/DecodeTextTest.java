/*
 * Checks the ExclusionPatterns singleton against two texts: a MIME encoded-word string decoded
 * with MimeUtility must give two matches, and a second literal none.
 */
package com.velronia.util;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.MimeUtility;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class DecodeTextTest extends TestCase{

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	public void testDecodeText(){
		try {
			assertTrue(ExclusionPatterns.getInstance().isLoaded());
			String text = MimeUtility.decodeText(StringDecoder.decode(""));
			assertEquals(2, ExclusionPatterns.getInstance().findMatches(text).size() );
			text = StringDecoder.decode("");
			assertEquals(0, ExclusionPatterns.getInstance().findMatches(text).size() );
		} catch (UnsupportedEncodingException e) {
			// An encoding error is only printed, so the test still passes.
			e.printStackTrace();
		}		
	}
	

}
