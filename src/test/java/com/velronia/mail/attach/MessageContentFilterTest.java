/*
 * Checks MessageContentFilter.filterMessageBytes with a TagEncoder that upper-cases on apply and
 * lower-cases on revert, so the output shows which direction touched each MIME part. A multipart
 * message comes back with the header rule's header set, its HTML part encoded and its plain part
 * reverted. A message with no text part gives null.
 */
package com.velronia.mail.attach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

import com.velronia.http.client.HeaderRule;

public class MessageContentFilterTest {

	/**
	 * apply and revert change case in opposite directions. 'Plain Text' becomes 'plain text' only
	 * through revert, and '<p>Html</p>' becomes '<P>HTML</P>' only through apply.
	 */
	private static final TagEncoder UPPER = new TagEncoder() {
		public String apply(String value) {
			return value.toUpperCase();
		}

		public String revert(String value) {
			return value.toLowerCase();
		}
	};

	@Test
	public void setsHeadersAppliesTheEncoderToHtmlAndRevertsPlainText() throws Exception {
		String eml = "From: a@example.test\r\nSubject: s\r\nMIME-Version: 1.0\r\n"
				+ "Content-Type: multipart/alternative; boundary=\"b\"\r\n\r\n"
				+ "--b\r\nContent-Type: text/plain\r\n\r\nPlain Text\r\n"
				+ "--b\r\nContent-Type: text/html\r\n\r\n<p>Html</p>\r\n--b--\r\n";
		HeaderRule rule = new HeaderRule();
		// parse splits the line at the given ':' separator and returns true when that works; the
		// X-Filtered header asserted below comes from this rule.
		assertTrue(rule.parse("X-Filtered: yes", ":"));
		byte[] out = new MessageContentFilter().filterMessageBytes(eml.getBytes(), UPPER, Collections.singletonList(rule));

		MimeMessage msg = AddressUtils.parseMessage(out);
		assertEquals("yes", msg.getHeader("X-Filtered", null));
		Multipart parts = (Multipart) msg.getContent();
		assertEquals("plain text", parts.getBodyPart(0).getContent().toString().trim());
		assertEquals("<P>HTML</P>", parts.getBodyPart(1).getContent().toString().trim());
	}

	@Test
	public void leavesANonTextMessageAlone() {
		String eml = "From: a@example.test\r\nContent-Type: application/octet-stream\r\n\r\nAAEC\r\n";
		// An application/octet-stream body has no text part, and a null rule list is accepted; the
		// result is null, not the unchanged bytes.
		assertNull(new MessageContentFilter().filterMessageBytes(eml.getBytes(), UPPER, null));
	}
}
