/*
 * Forwards to the wrapped stream only the bytes that come after a fixed delimiter byte sequence,
 * dropping everything before it and the delimiter itself. The match position persists across write
 * calls, so the delimiter may be split over several writes. Once it has matched, skipping stays
 * off for the rest of the stream's life.
 */
package com.velronia.dkim;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import unnamed.StringDecoder;

/**
 * Discards everything written up to and including the delimiter, then passes
 * the rest through.
 */
public class DelimiterSkipStream extends FilterOutputStream {
	boolean skipping = true;

	byte[] delimiter = StringDecoder.decode("").getBytes();

	/**
	 * Number of delimiter bytes matched so far. A mismatching byte resets it to zero.
	 */
	int matchIndex = 0;

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (skipping) {
			for (int i = off; i < off + len; i++) {
				int ch = b[i];
				if (ch == delimiter[matchIndex]) {
					matchIndex++;
					if (matchIndex == delimiter.length) {
						skipping = false;
						// Forwards the tail of this same buffer that follows the delimiter's last
						// byte.
						if (off + len - i - 1 > 0) {
							out.write(b, i + 1, off + len - i - 1);
						}
						break;
					}
				} else {
					matchIndex = 0;
				}
			}
		} else {
			out.write(b, off, len);
		}
	}

	@Override
	public void write(int b) throws IOException {
		if (skipping) {
			if (delimiter[matchIndex] == b) {
				matchIndex++;
				if (matchIndex == delimiter.length) {
					skipping = false;
				}
			} else {
				matchIndex = 0;
			}
		} else {
			out.write(b);
		}
	}

	public DelimiterSkipStream(OutputStream out) {
		super(out);
	}

}
