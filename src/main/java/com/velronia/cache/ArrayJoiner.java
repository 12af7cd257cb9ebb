package com.velronia.cache;

import com.velronia.errors.ServiceException;

/**
 * Joins the received chunks of a file and cuts a file's bytes into chunks.
 */
public class ArrayJoiner {

	/**
	 * The chunks one after the other; fails when a chunk has not arrived.
	 */
	public static byte[] join(byte[][] chunks) throws ServiceException {
		int length = 0;
		for (int i = 0; i < chunks.length; i++) {
			// Every chunk is checked before the array is allocated, so a gap fails early, e.g.
			// "chunk 2 of 5 missing"; no chunks at all give an empty array.
			if (chunks[i] == null) {
				throw new ServiceException("chunk " + i + " of " + chunks.length + " missing");
			}
			length += chunks[i].length;
		}
		byte[] all = new byte[length];
		int p = 0;
		for (byte[] c : chunks) {
			System.arraycopy(c, 0, all, p, c.length);
			p += c.length;
		}
		return all;
	}

	/**
	 * Chunk number index of the data, chunkSize bytes long (the last one may be shorter).
	 */
	public static byte[] subarray(byte[] data, int index, int chunkSize) {
		// 10 bytes in chunks of 4: index 0 gives bytes 0 to 3, index 2 gives bytes 8 and 9, index
		// 3 gives an empty array.
		int from = Math.min(data.length, index * chunkSize);
		int to = Math.min(data.length, from + chunkSize);
		byte[] part = new byte[to - from];
		System.arraycopy(data, from, part, 0, part.length);
		return part;
	}
}
