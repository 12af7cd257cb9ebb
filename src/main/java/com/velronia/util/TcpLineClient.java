package com.velronia.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Sends a request over TCP and reads the reply into a buffer.
 */
public class TcpLineClient {

	/**
	 * @return the number of reply bytes read into the response buffer
	 */
	public int sendAndReceiveBytes(InetAddress host, int port, byte[] request, byte[] response) throws IOException {
		// No connect or read time-out is set, so a peer that never replies blocks this call.
		try (Socket socket = new Socket(host, port)) {
			socket.getOutputStream().write(request);
			socket.getOutputStream().flush();
			InputStream in = socket.getInputStream();
			int read = 0;
			// Reads until the buffer is full or the peer closes the connection. A reply longer
			// than the buffer is cut off, and a zero-length buffer reads nothing.
			for (int n; read < response.length && (n = in.read(response, read, response.length - read)) > 0;) {
				read += n;
			}
			return read;
		}
	}
}
