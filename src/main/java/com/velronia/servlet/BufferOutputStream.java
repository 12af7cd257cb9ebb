/*
 * Collects every byte written through the servlet output stream calls into an in-memory
 * ByteArrayOutputStream, and getContent copies that data out as an array.
 */
package com.velronia.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

public class BufferOutputStream extends ServletOutputStream {
	ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	@Override
	public void write(int arg0) throws IOException {
		buffer.write(arg0);
	}

	@Override
	public void write(byte[] arg0, int arg1, int arg2) {
		buffer.write(arg0, arg1, arg2);
	}

	public boolean isReady() {
		return false;
	}

	public void setWriteListener(WriteListener arg0) {

	}

	/**
	 * Each call returns a new copy of everything written so far, so later writes do not change an
	 * array that was already returned.
	 */
	public byte[] getContent() {
		return buffer.toByteArray();
	}

	@Override
	public void close() throws IOException {
		// Closing a ByteArrayOutputStream has no effect, so getContent still returns the bytes
		// afterwards.
		buffer.close();
	}

	@Override
	public void write(byte[] buf) throws IOException {
		buffer.write(buf);
	}
}
