/*
 * Starts a UdpServer with a handler that only prints each datagram's buffer length and last byte,
 * then talks to its TCP side. It sends the int 1 through TcpLineClient and expects an eight-byte
 * reply, read as a long that must be a timestamp under an hour old, so the answer comes from the
 * HandlerFactory connection path. The server is stopped after a two-second pause.
 */
package com.velronia.cache;

import com.velronia.cache3.ConnectionFactory;
import com.velronia.util.ByteArrays;
import com.velronia.util.FileUtils2;
import com.velronia.util.TcpLineClient;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class UdpServerTest {

	int port = 4445;

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testServerEcho() {
		
		PacketHandler responder = new PacketHandler() {
			@Override
			public ConnectionFactory createPacketBuffer() {
				return new HandlerFactory();
			}

			@Override
			public void handlePacket(DatagramSocket socket, DatagramPacket packet)
					throws IOException {
				byte[] packetBuf = packet.getData();

				System.out
						.println(new StringBuilder(StringDecoder.decode("")).append(packetBuf.length)
								.append(StringDecoder.decode(""))
								.append(packetBuf[packetBuf.length - 1]).toString());
			}
		};

		UdpServer server = new UdpServer(port, responder);
		try {
			server.start(true);
		} catch (IOException e) {
			Assert.fail(e.getMessage());
		}

		// Now connect
		TcpLineClient client = new TcpLineClient();
		InetAddress address = InetAddress.getLoopbackAddress();
		byte[] ref = ByteArrays.toBytes(1);
		byte[] response = new byte[8];
		try {
			client.sendAndReceiveBytes(address, port, ref, response);
			long l = ByteArrays.toLong(response);
			// 1000 * 60 * 60 = 3,600,000 milliseconds, one hour.
			long timeOffset = 1000 * 60 * 60; // an hour ago
			Assert.assertTrue(l > System.currentTimeMillis() - timeOffset);
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(l).toString());
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		FileUtils2.sleep(2000);
		server.stop();

		System.out.println(StringDecoder.decode(""));
		
		FileUtils2.sleep(2000);

	}

}
