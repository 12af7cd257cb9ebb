/*
 * Callback a UdpServer invokes for each received datagram; it also supplies the connection factory
 * for the server's optional TCP listener.
 */
package com.velronia.cache;

import com.velronia.cache3.ConnectionFactory;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public interface PacketHandler {
	public ConnectionFactory createPacketBuffer();

	public static final String TERMINATE_TOKEN = "__TerminateServerPlease_";

	void handlePacket(DatagramSocket server, DatagramPacket record) throws IOException;
}
