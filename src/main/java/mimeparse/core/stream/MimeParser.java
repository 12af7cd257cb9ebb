/*
 * Reads the whole stream into memory, walks it line by line, and turns the bytes between
 * consecutive delimiter lines into MimePart objects. Text before the first delimiter is skipped,
 * scanning stops at the closing one, and a part is only emitted when a later delimiter line ends
 * it.
 */
package mimeparse.core.stream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

/**
 * Splits a message stream at the lines "--boundary" (RFC 2046) into body parts, up to the closing
 * "--boundary--". The line break before a delimiter belongs to the delimiter.
 */
public class MimeParser {
	private final InputStream in;
	private final byte[] delimiter;

	public MimeParser(InputStream in, String boundary, ParserOptions options) {
		this.in = in;
		// ISO-8859-1 maps each character to exactly one byte, so the delimiter can be compared
		// directly with the raw message bytes.
		this.delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
	}

	public List<MimePart> parseParts() throws IOException {
		byte[] data = in.readAllBytes();
		List<MimePart> parts = new ArrayList<MimePart>();
		int partStart = -1;
		int pos = 0;
		while (pos < data.length) {
			int end = pos;
			while (end < data.length && data[end] != '\n')
				end++;
			int next = end < data.length ? end + 1 : end;
			int kind = delimiterKind(data, pos, end);
			if (kind != 0) {
				if (partStart >= 0) {
					// One trailing LF and then one CR are cut, so "text\r\n--b" gives the body
					// "text".
					int bodyEnd = pos;
					if (bodyEnd > partStart && data[bodyEnd - 1] == '\n')
						bodyEnd--;
					if (bodyEnd > partStart && data[bodyEnd - 1] == '\r')
						bodyEnd--;
					parts.add(toPart(Arrays.copyOfRange(data, partStart, Math.max(partStart, bodyEnd))));
				}
				if (kind == 2)
					break;
				partStart = next;
			}
			pos = next;
		}
		return parts;
	}

	/** 0 = no delimiter, 1 = delimiter, 2 = closing delimiter. */
	private int delimiterKind(byte[] data, int start, int end) {
		if (end - start < delimiter.length)
			return 0;
		for (int i = 0; i < delimiter.length; i++) {
			if (data[start + i] != delimiter[i])
				return 0;
		}
		int i = start + delimiter.length;
		int kind = 1;
		// With boundary "b", "--b--" is the closing delimiter; after it, or after "--b", only
		// spaces, tabs or a CR may follow, so "--bx" is not a delimiter.
		if (i + 1 < end && data[i] == '-' && data[i + 1] == '-') {
			kind = 2;
			i += 2;
		}
		for (; i < end; i++) {
			if (data[i] != ' ' && data[i] != '\t' && data[i] != '\r')
				return 0;
		}
		return kind;
	}

	private MimePart toPart(byte[] raw) throws IOException {
		ByteArrayInputStream stream = new ByteArrayInputStream(raw);
		try {
			// InternetHeaders consumes the header lines up to the blank line, leaving the stream
			// at the body, which is then read as the rest.
			InternetHeaders headers = new InternetHeaders(stream);
			return new MimePart(headers, stream.readAllBytes());
		} catch (MessagingException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
