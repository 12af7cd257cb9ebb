/*
 * TCP server built on SocketServer that serves connections through the ConnectionFactory passed in
 * and reports a fixed description.
 */
package com.velronia.cache;

import com.velronia.cache3.ConnectionFactory;
import com.velronia.control.SocketServer;

import unnamed.StringDecoder;

/**
 * TCP listener started alongside the UdpServer.
 */
public class ConnectionHandler extends SocketServer {

	@Override
	public String describe() {
		return StringDecoder.decode("");
	}
	
	public ConnectionHandler(ConnectionFactory handler) {
		super(handler);
	}
}
