package com.velronia.dkim;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An {@link OutputStream} that translates newline ('\n') characters to crlf
 * ('\r\n') if and only if the newline character is not already part of crlf.
 */
public class CrlfOutputStream extends FilterOutputStream {

	/**
	 * Indicates that the data that was last written to the underlying stream was
	 * part of the normal data stream.
	 */
	protected static final int STATE_DATA = 0;

	/**
	 * Indicates that the data that was last written to the underlying stream is a
	 * CR.
	 */
	protected static final int STATE_AFTER_CR = 1;

	/**
	 * Indicates that the data that was last written to the underlying stream is a
	 * LF.
	 */
	protected static final int STATE_AFTER_LF = 2;

	/** The current state. */
	protected int state;

	/**
	 * Did we write something since the last newline written to the underlying
	 * stream?
	 */
	protected boolean atLineStart = true;

	/**
	 * Creates a new <code>CrlfOutputStream</code> that will insert CR bytes
	 * whenever a LF byte is encountered.
	 *
	 * @param out
	 *            the underlying output stream
	 */
	public CrlfOutputStream(OutputStream out) {
		super(out);

		state = STATE_AFTER_LF;
	}

	@Override
	public synchronized void write(byte[] bytes, int off, int len) throws IOException {

		int startingPoint = off;

		for (int i = off; i < len + off; i++) {
			switch (bytes[i]) {
			case '\r':
				// CR
				writeSegment(bytes, startingPoint, i - startingPoint);
				out.write('\r');
				out.write('\n');
				atLineStart = true;
				startingPoint = i + 1;
				state = STATE_AFTER_CR;
				break;
			case '\n':
				// LF
				if (state != STATE_AFTER_CR) {
					writeSegment(bytes, startingPoint, i - startingPoint);
					out.write('\r');
					out.write('\n');
					atLineStart = true;
				}
				startingPoint = i + 1;
				state = STATE_AFTER_LF;
				break;
			default:
				// Data
				state = STATE_DATA;
			}
		}
		if ((len + off) > startingPoint) {
			writeSegment(bytes, startingPoint, (len + off) - startingPoint);
			atLineStart = false;
		}
	}

	/**
	 * Writes the given segment of <code>bytes</code> to the underlying stream.
	 * Does not perform any CRLF translation.
	 *
	 * @param bytes
	 *            the byte array
	 * @param off
	 *            the offset to start writing from
	 * @param len
	 *            the number of bytes to write
	 * @throws IOException
	 *             if I/O error occurs
	 */
	protected void writeSegment(byte[] bytes, int off, int len) throws IOException {
		out.write(bytes, off, len);
	}

	/**
	 * Overrides <code>FilterOutputStream.write</code>.
	 *
	 * @param b
	 *            the integer to write
	 * @throws IOException
	 *             if I/O error occurs
	 */
	@Override
	public void write(int b) throws IOException {
		switch (b) {
		case '\r':
			// CR
			out.write('\r');
			out.write('\n');
			atLineStart = true;
			state = STATE_AFTER_CR;
			break;
		case '\n':
			// LF
			if (state != STATE_AFTER_CR) {
				out.write('\r');
				out.write('\n');
				atLineStart = true;
			}
			state = STATE_AFTER_LF;
			break;
		default:
			out.write(b);
			atLineStart = false;
			state = STATE_DATA;
		}
	}

	public void endLine() throws IOException {
		if (state == STATE_DATA) {
			out.write('\r');
			out.write('\n');
			state = STATE_AFTER_CR;
		}
	}
}
