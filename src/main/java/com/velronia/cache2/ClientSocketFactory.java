/*
 * Builds client sockets to a host name or address, optionally with a connect timeout or a local
 * address and port to bind.
 */
package com.velronia.cache2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public interface ClientSocketFactory {

	Socket createSocket(String host, int port) throws IOException;

	Socket createSocket(String host, int port, int timeout) throws IOException;

	/**
	 * The socket binds to localAddr and localPort before connecting to host and port.
	 */
	Socket createSocket(String host, int port, InetAddress localAddr, int localPort) throws IOException;

	Socket createSocket(InetAddress address, int port) throws IOException;

	Socket createSocket(InetAddress address, int port, InetAddress localAddr, int localPort) throws IOException;
}
