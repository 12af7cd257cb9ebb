package com.velronia.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Output stream that remembers the last complete line written to it and passes
 * all data along to another output stream.
 */
public class LineCaptureStream extends OutputStream {
	private ByteArrayOutputStream buffer;
	private OutputStream downstream;
	private String lastLine;
	private boolean closed = false;
	
	public void close() {
		closed = true;
		if (downstream != null) try {downstream.close();} catch (IOException e) {}
	}
	
	public void write(int data) throws IOException {
		if (data == '\n') {
			try {
				lastLine = new String(buffer.toByteArray(), "UTF-8").trim();
			} catch (UnsupportedEncodingException e) {
				lastLine = new String(buffer.toByteArray()).trim();
			}
			buffer = new ByteArrayOutputStream();
		}
		else {
			buffer.write(data);
		}
		if (downstream != null) downstream.write(data);
	}
		
	public LineCaptureStream(OutputStream downstream) {
		this.downstream = downstream;
		buffer = new ByteArrayOutputStream();
	}
	
	/**
	 * Returns if this object was closed
	 * @return
	 */
	public boolean isClosed() {return closed;}
	
	/**
	 * Returns the last complete line written so far
	 * @return an empty string if no line has been completed yet
	 */
	public String getLastLine() {
		if (lastLine == null) return "";
		return lastLine;
	}
	
}
