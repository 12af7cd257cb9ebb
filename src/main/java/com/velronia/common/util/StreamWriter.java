package com.velronia.common.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the header fields of an upload chunk: numbers as four bytes, high byte first, and texts as their
 * UTF-8 length followed by the bytes.
 */
public class StreamWriter
{
	public static void writeInt(OutputStream out, int value) throws IOException
	{
		// High byte first: 258 is written as the bytes 00 00 01 02.
		out.write(new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value });
	}

	public static void writeString(OutputStream out, String value) throws IOException
	{
		byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
		// The length counts UTF-8 bytes, not chars, so "é" has length 2.
		writeInt(out, bytes.length);
		out.write(bytes);
	}
}
