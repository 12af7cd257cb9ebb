package com.velronia.http.client;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Parsing of the raw parts of an HTTP message. */
public class ContentUtils {

	/**
	 * The headers of a raw header block: "Name: value" lines up to the first blank line; a line that starts with
	 * a blank continues the value above it.
	 */
	public static Header2[] splitHeaders(byte[] raw) throws HttpFailure, IOException {
		List<Header2> list = new ArrayList<Header2>();
		// null gives no headers.
		if (raw == null) {
			return new Header2[0];
		}
		// ISO-8859-1 maps each byte to one char, so no byte of the block is rejected.
		BufferedReader in = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(raw), StandardCharsets.ISO_8859_1));
		// Stops at the first empty line, which ends the header block; lines after it are not read.
		for (String line; (line = in.readLine()) != null && !line.isEmpty();) {
			// A folded line is joined to the header above it with one space. As the first line, it
			// is parsed as a header.
			if (Character.isWhitespace(line.charAt(0)) && !list.isEmpty()) {
				Header2 last = list.remove(list.size() - 1);
				list.add(new Header2(last.getName(), last.getValue() + " " + line.trim()));
				continue;
			}
			int colon = line.indexOf(':');
			// A line with no colon, or with a colon first, makes the whole block fail.
			if (colon <= 0) {
				throw new HttpFailure(line, null);
			}
			list.add(new Header2(line.substring(0, colon).trim(), line.substring(colon + 1).trim()));
		}
		return list.toArray(new Header2[0]);
	}
}
