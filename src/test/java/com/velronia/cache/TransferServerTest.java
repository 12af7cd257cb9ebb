package com.velronia.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

/**
 * The transfer server as CommandLine runs it (UdpServer with UdpFileSender and its TCP listener), asked on loopback
 * by the transfer client: the TCP time request, then the UDP chunk-size request.
 */
public class TransferServerTest
{
	private int port;

	/** The transfer server as CommandLine runs it, on a free port. */
	private UdpServer startServer() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		UdpServer server = new UdpServer(port, new UdpFileSender());
		server.start(true);
		return server;
	}

	/** Sends a chunk-size request of the given length and returns the server's reply. */
	private String askChunkSize(DatagramSocket socket, int length) throws Exception
	{
		byte[] request = new byte[length];
		request[0] = Packet.TYPE_1;
		socket.send(new DatagramPacket(request, request.length, InetAddress.getLoopbackAddress(), port));
		byte[] buf = new byte[64];
		DatagramPacket reply = new DatagramPacket(buf, buf.length);
		socket.receive(reply);
		return new String(buf, 0, reply.getLength(), "UTF-8");
	}

	@Test
	public void answersTimeAndChunkSize() throws Exception
	{
		UdpServer server = startServer();
		try (DatagramSocket socket = new DatagramSocket())
		{
			assertEquals(0, new FileTransferClient("127.0.0.1", port).probe("127.0.0.1", port, false));

			socket.setSoTimeout(5000);
			assertEquals("1200", askChunkSize(socket, 1200));
		}
		finally
		{
			server.stop();
		}
	}

	/** A chunk request for a file that is not in the cache gets no answer, and the server goes on answering. */
	@Test
	public void keepsAnsweringAfterAChunkRequestForAnUnknownFile() throws Exception
	{
		UdpServer server = startServer();
		try (DatagramSocket socket = new DatagramSocket())
		{
			socket.setSoTimeout(5000);
			byte[] chunkRequest = new byte[17];
			chunkRequest[0] = 7;
			chunkRequest[3] = 3;
			chunkRequest[4] = (byte) 0xE8;
			socket.send(new DatagramPacket(chunkRequest, chunkRequest.length, InetAddress.getLoopbackAddress(), port));
			assertEquals("100", askChunkSize(socket, 100));
		}
		finally
		{
			server.stop();
		}
	}

	/** The data portion of a packet is all that follows its five byte header. */
	@Test
	public void extractsTheWholeDataPortion() throws Exception
	{
		byte[] bytes = { Packet.TYPE_2, 0, 1, 0, 2, 'a', 'b', 'c' };
		assertArrayEquals(new byte[] { 'a', 'b', 'c' }, new Packet(bytes).extractData(bytes));
	}
}
