/*
 * Exercises HtmlDocument on HTML read from a file. One test sanitizes attributes and prints the
 * cleaned output, and the other checks that a replaced link base appears in that output.
 */
package com.velronia.util;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class DocumentTest extends TestCase{

	public void testFirstLine(){
		try {
			String content = FileUtils2.readFile(new File(StringDecoder.decode(""), StringDecoder.decode("")));
			HtmlDocument doc = new HtmlDocument(content);
			doc.sanitizeAttributes(StringDecoder.decode(""));
			String s = doc.cleanHtml();			
			// Output is only printed: this test asserts nothing, and an IOException is just
			// logged.
			System.out.println(s);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Make sure that replacing a link base adds the link base properly to the cleaned text.
	 */
	public void testContains(){
		try {
			String content = FileUtils2.readFile(new File(StringDecoder.decode(""), StringDecoder.decode("")));
			HtmlDocument doc = new HtmlDocument(content);
			String base = StringDecoder.decode("");
			doc.replaceLinkBase(base);
			String html = doc.cleanHtml();
			// The HTML is passed as the failure message, so a mismatch shows the cleaned output.
			assertTrue(html, html.contains(base));
		} catch (IOException e1) {
			fail(e1.getMessage());
		}
	}
}
