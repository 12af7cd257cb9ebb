/*
 * Writes a two-part multipart/mixed message, with a preamble and an epilogue, to a file and checks
 * how the processor splits it. The checks cover the boundary found, the number of parts and their
 * keys, one part's headers and its saved body.
 */
package com.velronia.mail.attach;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EmailFileProcessorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void splitsAMultipartMessageIntoItsParts() throws Exception {
		File eml = tmp.newFile("in.eml");
		// The folded Content-Type header puts the boundary on a continuation line that starts with
		// a tab; ISO-8859-1 keeps each character as one byte.
		Files.write(eml.toPath(), ("From: a@example.test\r\nContent-Type: multipart/mixed;\r\n\tboundary=\"XYZ\"\r\n\r\n"
				+ "preamble\r\n--XYZ\r\nContent-Type: text/plain\r\n\r\nhello\r\n"
				+ "--XYZ\r\nContent-Type: application/octet-stream\r\nContent-Transfer-Encoding: base64\r\n"
				+ "Content-Disposition: attachment; filename=\"a.bin\"\r\n\r\nAAEC\r\n--XYZ--\r\nepilogue\r\n")
				.getBytes(StandardCharsets.ISO_8859_1));
		List<String> boundaries = new ArrayList<String>();
		List<MessageState> parts = new EmailFileProcessor().parseParts(eml, boundaries);
		// The boundary list is filled in by the call and holds the boundary without its quotes.
		assertEquals("[XYZ]", boundaries.toString());
		// The preamble and epilogue do not count as parts; only the text part and the attachment
		// do.
		assertEquals(2, parts.size());
		assertEquals("2", parts.get(1).key);
		assertEquals("[base64]", parts.get(1).context.getHeaders("Content-Transfer-Encoding").toString());
		File body = tmp.newFile("part2");
		parts.get(1).context.saveTo(body);
		// The saved body is the encoded text as it stands: the base64 is not decoded, and the CRLF
		// before the closing boundary is not kept.
		assertEquals("AAEC", new String(Files.readAllBytes(body.toPath()), StandardCharsets.ISO_8859_1));
	}
}
