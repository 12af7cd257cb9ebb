/*
 * Writes two length-prefixed strings, then a bare int that acts as a third length, and reads them
 * back in order. The third read must fail, because its length is 6 MB.
 */
package com.velronia.filecache;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class LengthPrefixedStreamTest {

	/** Strings written with their UTF-8 length read back one by one; an oversized length is refused. */
	@Test
	public void stringsComeBackInOrder() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		LengthPrefixedWriter w = new LengthPrefixedWriter(bytes);
		// The é takes two bytes in UTF-8, so the prefix counts six bytes for five characters.
		w.writeLengthPrefixedString("h\u00e9llo");
		w.writeLengthPrefixedString("");
		// 6 << 20 is 6291456 bytes, and no data follows it.
		w.writeInt(6 << 20);
		LengthPrefixedInputStream in = new LengthPrefixedInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals("h\u00e9llo", in.readSizedString());
		assertEquals("", in.readSizedString());
		try {
			in.readSizedString();
			throw new AssertionError("accepted a 6 MB length");
		} catch (IOException expected) {
		}
	}
}
