package com.velronia.core.util.cache2.codec;

import org.apache.commons.codec.binary.Base64;

/** Base64 text for keys and SMTP AUTH exchanges (RFC 4648 alphabet, no line breaks). */
public final class Codec {

	private Codec() {
	}

	public static String encode(byte[] data) {
		// Encodes with commons-codec as a single line, with no line breaks.
		return Base64.encodeBase64String(data);
	}

	/** The Base64 text of a value sent in an SMTP AUTH exchange. */
	public static String hash(byte[] data) {
		// Same as encode; no hashing is done.
		return encode(data);
	}

	public static byte[] decode(String text) {
		return Base64.decodeBase64(text);
	}
}
