package com.velronia.cache;

import com.velronia.util.FileUtils2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import unnamed.StringDecoder;

public class SocketStreamer {
	private Socket socket;

	private InputStream input;
	private BufferedOutputStream output;
	private int bufferSize;


	/**
	 * Constructs an instance of the SocketStreamer, one that is ready for sending or receiving 
	 */
	public SocketStreamer (Socket s) {
		this.socket = s;
		this.input = null;
		this.output = null;
		this.bufferSize = 0;
	}


	/**
	 * Receives data using the currently active socket and copies it to the output stream.
	 * <p>
	 * It closes the socket input stream as well as the output stream at the end of call
	 */
	public void receive (OutputStream out) {
		try {
			this.input = socket.getInputStream();
			bufferSize = socket.getReceiveBufferSize();	// Set soReceiveBuffer
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(bufferSize).toString());
			output = new BufferedOutputStream(out);
			byte buffer[] = new byte[bufferSize];	
			int bytesRead = 0;
			int ch;
			while ((ch = input.read(buffer)) >= 0) {
				output.write(buffer, 0, ch);
				bytesRead += ch;
			}

			output.close();
			input.close();
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(bytesRead).append(StringDecoder.decode(""))
					.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	public void sendFile (File inFile) {
		try {
			if (bufferSize == 0) {	// Use the socket send buffer size
				bufferSize = socket.getSendBufferSize();
				System.out.println(new StringBuilder(StringDecoder.decode("")).append(bufferSize).toString());
			}
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(FileUtils2.formatSize(inFile.length())).
					toString());
			FileInputStream in = new FileInputStream(inFile);
			BufferedInputStream bIn = new BufferedInputStream(in);
			BufferedOutputStream bOut = new BufferedOutputStream(socket.getOutputStream());
			byte buffer[] = new byte[bufferSize];
			int len;
			int  bytesRead = 0;
			while ((len = bIn.read(buffer)) > 0) {
				bOut.write (buffer, 0, len);
				bytesRead += len;
			}

			bOut.close();
			in.close();
			bIn.close();
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(bytesRead).toString());
		} catch (IOException e) {
			e.printStackTrace();
		} 



	}
}
