package com.velronia.cache2;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * UDP Daytime client: sends an empty datagram and returns the server's reply as text.
 */


public final class DaytimeClient extends UdpClient
{
	private byte[] sendBuffer = new byte[1]; // no info inside this request
	private byte[] receiveBuffer;
	public static final int DEFAULT_PORT = 13;

	// Default to the well-known port for UDP Daytime services (port 13)
	public String query(InetAddress server ) throws IOException
	{
		return query(server, DEFAULT_PORT);
	}

	public DaytimeClient()
	{
		receiveBuffer = new byte[256];
	}

	public String query(InetAddress server, int port) throws IOException
	{
		DatagramPacket	request = new DatagramPacket( sendBuffer, sendBuffer.length, server, port);
		DatagramPacket	response = new DatagramPacket( receiveBuffer, receiveBuffer.length);
		socket.send(request);
		socket.receive(response); // Block until the response comes back.
		return new String( response.getData(), 0, response.getLength() );
	}

}
