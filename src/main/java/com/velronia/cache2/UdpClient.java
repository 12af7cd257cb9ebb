/*
 * Holds one datagram socket for its subclasses: open creates it through a shared factory, and
 * close releases it.
 */
package com.velronia.cache2;

import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * Base of the UDP clients: holds their datagram socket.
 */
public abstract class UdpClient {

	private static final DatagramSocketFactory FACTORY = new DefaultSocketFactory();

	protected DatagramSocket socket;

	public void open() throws SocketException {
		socket = FACTORY.create();
	}

	/**
	 * Needs open first; with no socket this throws NullPointerException.
	 */
	public void setSoTimeout(int timeout) throws SocketException {
		socket.setSoTimeout(timeout);
	}

	public void close() {
		if (socket != null) {
			socket.close();
		}
		// Nulling the field lets a later open start fresh.
		socket = null;
	}
}
