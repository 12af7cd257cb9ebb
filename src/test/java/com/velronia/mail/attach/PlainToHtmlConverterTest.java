/*
 * Runs a plain-text message through PlainToHtmlConverter.convert and parses the returned bytes. It
 * expects an HTML content type, an HTML-escaped body and an unchanged subject. The same message
 * labelled text/html gives null.
 */
package com.velronia.mail.attach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

public class PlainToHtmlConverterTest {

	@Test
	public void turnsThePlainBodyIntoEscapedHtmlAndLeavesHtmlAlone() throws Exception {
		String plain = "From: a@example.test\r\nSubject: s\r\nMIME-Version: 1.0\r\n"
				+ "Content-Type: text/plain; charset=us-ascii\r\n\r\nif a < b & c\r\n";
		byte[] out = new PlainToHtmlConverter().convert(new EmailMessage(plain.getBytes("US-ASCII")));
		MimeMessage msg = AddressUtils.parseMessage(new ByteArrayInputStream(out));
		assertTrue(msg.getContentType().startsWith("text/html"));
		// The '<' and '&' of the body must come back as &lt; and &amp;, so they show literally in
		// HTML.
		assertTrue(((String) msg.getContent()).contains("if a &lt; b &amp; c"));
		assertEquals("s", msg.getSubject());

		String html = plain.replace("text/plain", "text/html");
		assertNull(new PlainToHtmlConverter().convert(new EmailMessage(html.getBytes("US-ASCII"))));
	}
}
