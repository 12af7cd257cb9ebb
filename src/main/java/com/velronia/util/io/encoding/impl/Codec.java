package com.velronia.util.io.encoding.impl;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Huffman encoding of bytes, done by the JDK's deflater in its Huffman-only mode.
 */
public class Codec {

	/**
	 * @param raw true for the bare encoded data, false to wrap it with a header and checksum
	 */
	public static byte[] encode(byte[] data, boolean raw) {
		Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, raw);
		deflater.setStrategy(Deflater.HUFFMAN_ONLY);
		deflater.setInput(data);
		// finish() has to come before the loop; otherwise finished() never turns true and the loop
		// never ends.
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 16);
		byte[] buffer = new byte[8192];
		while (!deflater.finished()) {
			out.write(buffer, 0, deflater.deflate(buffer));
		}
		// Frees the deflater's native memory; the Deflater is not reused after this.
		deflater.end();
		return out.toByteArray();
	}

	/** The encoded data as base64 text. */
	public static String encodeAsText(byte[] data) {
		return Base64.getEncoder().encodeToString(encode(data, true));
	}

	/**
	 * Reverses encode.
	 * @throws IllegalArgumentException when the data is not encoded this way
	 */
	public static byte[] decode(byte[] data, boolean raw) {
		Inflater inflater = new Inflater(raw);
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2 + 16);
		byte[] buffer = new byte[8192];
		try {
			while (!inflater.finished()) {
				int n = inflater.inflate(buffer);
				// When the input runs out before the end of the stream, inflate returns 0 and
				// never finishes. Without this check the loop would spin forever on truncated
				// data.
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new IllegalArgumentException("Incomplete encoded data");
				}
				out.write(buffer, 0, n);
			}
		} catch (DataFormatException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		} finally {
			inflater.end();
		}
		return out.toByteArray();
	}
}
