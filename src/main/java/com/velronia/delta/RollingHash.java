package com.velronia.delta;

import com.velronia.errors.ServiceException;

/**
 * The sliding window of a block search: holds up to a block of the last bytes read.
 */
public class RollingHash {

	private final byte[] buf;

	private int start;

	private int count;

	public RollingHash(int size, byte[] first) throws ServiceException {
		// first may be shorter than size, even empty. A longer or null first, or a size of 0 or
		// less, is refused.
		if (size <= 0 || first == null || first.length > size) {
			throw new ServiceException("block size " + size);
		}
		buf = new byte[size];
		System.arraycopy(first, 0, buf, 0, first.length);
		count = first.length;
	}

	public int count() {
		return count;
	}

	/**
	 * The bytes of the window, oldest first.
	 */
	public byte[] window() {
		byte[] w = new byte[count];
		for (int i = 0; i < count; i++) {
			// Reads from start around the ring: with size 4 and start 2, the slots are 2, 3, 0, 1.
			w[i] = buf[(start + i) % buf.length];
		}
		return w;
	}

	public void push(byte x) {
		// When full, the oldest byte is overwritten and start moves to the next oldest.
		if (count == buf.length) {
			buf[start] = x;
			start = (start + 1) % buf.length;
		} else {
			buf[(start + count) % buf.length] = x;
			count++;
		}
	}

	public void reset() {
		// The bytes stay in the buffer; a count of 0 makes the window empty.
		start = 0;
		count = 0;
	}
}
