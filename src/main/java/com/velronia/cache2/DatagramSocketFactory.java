/*
 * Builds UDP sockets, either with no arguments, on a given local port, or on that port at a local
 * address.
 */
package com.velronia.cache2;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public interface DatagramSocketFactory {

	DatagramSocket create() throws SocketException;

	DatagramSocket create(int port) throws SocketException;

	DatagramSocket create(int port, InetAddress laddr) throws SocketException;
}
