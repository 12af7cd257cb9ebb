/*
 * Receives UDP datagrams on one port in a background thread and passes each one, with the socket,
 * to a PacketHandler. start can also open a TCP listener on the same port using the handler's
 * connection factory. stop closes the datagram socket, which makes the pending receive throw and
 * ends the loop.
 */
package com.velronia.cache;

import com.velronia.license.log.PerfLog;
import com.velronia.util.AppContext;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

import unnamed.StringDecoder;

public class UdpServer {

	protected int port;
	protected DatagramSocket socket = null;
	protected PacketHandler handler;
	/**
	 * Each datagram is read into a buffer of this size; DatagramSocket drops any bytes beyond it.
	 */
	protected int bufferSize = 65488;
	protected Thread thread;
	protected ConnectionHandler connection;
	protected boolean running;

	/**
	 * Opens the datagram socket on the port and starts the receiver thread.
	 * When withConnection is set, a TCP listener is also started on the same port.
	 *
	 * @param withConnection
	 * @throws IOException
	 */
	public void start(boolean withConnection) throws IOException {
		AppContext.getServerContext();
		if (withConnection) {
			// The TCP listener is opened first; a TCP and a UDP socket can bind the same port
			// number.
			connection = new ConnectionHandler(handler.createPacketBuffer());
			connection.listenOnPort(port);	
		}
		
		socket = new DatagramSocket(port);
	     Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				Thread.currentThread().setName(new StringBuilder(StringDecoder.decode("")).append(port).toString());
				receiveLoop();
			}
		 };
	     running = true;
	     thread = new Thread(runnable);
	     thread.start();
	}

	private void receiveLoop() {
		PerfLog.log(PerfLog.INFO, this,
				new StringBuilder(StringDecoder.decode("")).append(port).toString());
		
		while (running) {
			// A fresh buffer per datagram means the handler's packet data is not overwritten by
			// the next receive.
			byte[] buf = new byte[bufferSize]; 
			DatagramPacket record = new DatagramPacket(buf, buf.length);

			try {
				socket.receive(record);
				handler.handlePacket(socket, record);
			} catch (IOException e1) {
				// Log and stop receiving
				PerfLog.log(PerfLog.INFO, this,
						new StringBuilder(StringDecoder.decode("")).append(port)
								.append(StringDecoder.decode("")).append(
										e1.getMessage()).toString());
				// Any IOException, including the one raised when stop closes the socket, clears
				// running and ends the loop.
				running = false;
			}
		}
	}

	public UdpServer(int port, 	PacketHandler handler) {
		this.port = port;
		this.handler = handler;
	}
	
	public void stop() {
		socket.close();
		if (connection != null)
			connection.stop();
	}
}
