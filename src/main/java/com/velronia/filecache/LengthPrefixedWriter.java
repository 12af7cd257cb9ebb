/*
 * Writes each string as a four-byte big-endian byte count followed by its UTF-8 bytes, so a reader
 * knows where each string ends.
 */
package com.velronia.filecache;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class LengthPrefixedWriter extends DataOutputStream {
	public LengthPrefixedWriter(OutputStream out) {
		super(out);
	}

	public void writeLengthPrefixedString(String str) throws IOException {
		byte[] b;
		try {
			b = str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException ex) {
			b = str.getBytes(); // Default charset
		}
		// The prefix counts encoded bytes, not characters: "é" writes length 2, then its two
		// bytes.
		writeInt(b.length);
		write(b);
	}
}
