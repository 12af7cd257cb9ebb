/*
 * Moves one file over a plain TCP connection using SocketStreamer: serve accepts clients one at a
 * time and reads each upload into memory, and sendFile connects and streams a file.
 */
package com.velronia.cache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import unnamed.StringDecoder;

/**
 * Manages sends/receives via Socket IO
 */
public class TcpTransfer {

	public void serve(int port) {
		ServerSocket serverSocket = null;
		try {
			serverSocket = new ServerSocket(port); // server
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(port).append(StringDecoder.decode("")).toString());

			// Clients are handled one after another on this thread, and the bytes collected in
			// baos are dropped after each connection. Any IOException ends the whole loop and
			// closes the listening socket in the finally block.
			while (true) {
				Socket client = serverSocket.accept();
				System.out.println(new StringBuilder(StringDecoder.decode("")).append(client.getInetAddress()).toString());
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				SocketStreamer s = new SocketStreamer(client);
				s.receive(baos);
				client.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (serverSocket != null)
					serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void sendFile(String host, int port, File file) {
		try {
			Socket socket = new Socket(host, port);
			System.out.println(StringDecoder.decode(""));
			SocketStreamer s = new SocketStreamer(socket);
			s.sendFile(file);
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
