/*
 * Sends one query line, a user name or nothing followed by CRLF, over a connection opened through
 * SocketClient, on port 79 by default, and reads the whole reply as text. sendRequest writes the
 * line and returns the socket's input stream, and readText drains that stream into a string. A
 * connect call must come first, since both methods use the inherited streams.
 */
package com.velronia.cache2;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FingerClient extends SocketClient {
	private static final String EMPTY_TEXT = "";   //$NON-NLS-1$
	public static final int FINGER_PORT = 79;
	/**
	 * Cleared and refilled by every sendRequest call.
	 */
	private transient  StringBuffer lineBuffer = new StringBuffer(64);
	private transient char buffer[] = new char[1024*1];
	public FingerClient() {
		setDefaultPort(FINGER_PORT);
	}
	public InputStream sendRequestStream(boolean longFormat) throws IOException {
		return sendRequest(longFormat, EMPTY_TEXT);
	}
	public InputStream sendRequest(boolean longFormat, String user) throws IOException {
		lineBuffer.setLength(0);
		if (longFormat) lineBuffer.append(""); //$NON-NLS-1$
		lineBuffer.append(user);
		lineBuffer.append(CRLF);
		DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(output, 1024));
		dos.writeBytes(lineBuffer.toString());
		dos.flush();
		return this.input;
	}
	public String readText(boolean longFormat, String user) throws IOException {
		int len = longFormat ? 1 : 0;
		StringBuffer sb = new StringBuffer(buffer.length);
		BufferedReader r = new BufferedReader(new InputStreamReader(sendRequest(len == 1, user)));
		// Reads until the stream ends. Closing the reader also closes the socket's input stream.
		while ((len = r.read(buffer, 0, buffer.length)) > 0) {
			sb.append(buffer, 0, len);
		}
		r.close();
		return sb.toString();
	}
	public String readAll(boolean longFormat) throws IOException {
		return readText(longFormat, EMPTY_TEXT);
	}
}
