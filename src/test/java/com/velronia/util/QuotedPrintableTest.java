/*
 * Checks QuotedPrintable.decodeQuotedPrintable, which reads the given number of characters from a
 * Reader and writes the decoded bytes to a stream.
 */
package com.velronia.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class QuotedPrintableTest {

	/** The decoding main uses: hex escapes become bytes, a soft line break joins the lines. */
	@Test
	public void decodesEscapesAndSoftLineBreaks() throws Exception {
		// "=C3=A9" is the two UTF-8 bytes of "é". The "=\r\n" is a soft break and disappears,
		// while the final "\r\n" is kept.
		String qp = "caf=C3=A9 =\r\nsoft\r\n";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		QuotedPrintable.decodeQuotedPrintable(new StringReader(qp), qp.length(), out);
		assertEquals("caf\u00e9 soft\r\n", new String(out.toByteArray(), StandardCharsets.UTF_8));
	}

	@Test(expected = IOException.class)
	public void inputShorterThanTheLengthIsAnError() throws Exception {
		// The reader holds 2 characters but 5 are asked for.
		QuotedPrintable.decodeQuotedPrintable(new StringReader("ab"), 5, new ByteArrayOutputStream());
	}
}
