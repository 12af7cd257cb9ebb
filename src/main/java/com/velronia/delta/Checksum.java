package com.velronia.delta;

/**
 * Weak rolling checksum (rsync style) over a window of bytes. update(byte[], int, int)
 * starts a new window with those bytes; update(byte) slides the window by one byte.
 */
public class Checksum {

	private byte[] window = new byte[0];

	private int start;

	private int a;

	private int b;

	public void reset() {
		window = new byte[0];
		start = 0;
		a = 0;
		b = 0;
	}

	public void update(byte[] buf, int off, int len) {
		window = new byte[len];
		System.arraycopy(buf, off, window, 0, len);
		start = 0;
		a = 0;
		b = 0;
		for (int i = 0; i < len; i++) {
			a += window[i] & 0xff;
			// Each byte is weighted by its distance from the end. For the bytes 1 and 2 (len 2): a
			// = 3 and b = 2*1 + 1*2 = 4.
			b += (len - i) * (window[i] & 0xff);
		}
	}

	public void update(byte x) {
		int len = window.length;
		if (len == 0) {
			// With no window yet, this starts a window of one byte.
			update(new byte[] {x}, 0, 1);
			return;
		}
		int old = window[start] & 0xff;
		window[start] = x;
		start = (start + 1) % len;
		a += (x & 0xff) - old;
		// When rolling, the old byte leaves a once and leaves b len times.
		b += a - len * old;
	}

	public int value() {
		// The low 16 bits come from a, the high 16 from b.
		return (a & 0xffff) | (b << 16);
	}
}
