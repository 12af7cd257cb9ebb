/*
 * Runs a standalone receiver for log4j events sent over TCP. main needs exactly two arguments, a
 * port and a log4j properties file, and configures logging from that file. It then accepts
 * connections forever and starts one thread per client, each running a SocketEventReader that
 * replays the client's events into the local logger repository. Bad arguments end the process with
 * exit status 1.
 */
package com.velronia.license.log;

import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Category;
import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;

import unnamed.StringDecoder;

public class LogServer {

	static Category log = Category.getInstance(LogServer.class.getName());
	static int port;

	static void exitWithMessage(String msg) {
		System.err.println(msg);
		System.err.println(new StringBuilder(StringDecoder.decode("")).append(LogServer.class.getName()).append(StringDecoder.decode("")).toString());

		// Nothing after a call to this method runs, so callers need no return path after an
		// argument error.
		System.exit(1);
	}

	static void parseArgs(String portStr, String log4jfile) {
		try {
			port = Integer.parseInt(portStr);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			exitWithMessage(new StringBuilder(StringDecoder.decode("")).append(portStr).append(StringDecoder.decode("")).toString());
		}
		// Runs only once the port has parsed, so the log.info calls in main already use the
		// appenders from this file.
		PropertyConfigurator.configure(log4jfile);
	}

	public static void main(java.lang.String[] args) {
		if (args.length == 2) {
			parseArgs(args[0], args[1]);
		} else {
			exitWithMessage(StringDecoder.decode(""));
		}

		try {
			log.info(new StringBuilder(StringDecoder.decode("")).append(port).toString());

			ServerSocket serverSocket = new ServerSocket(port);

			Socket socket;

			while (true) {
				log.info(StringDecoder.decode(""));
				// Blocks until a client connects; an exception from binding or accepting leaves
				// the loop and ends main after the stack trace.
				socket = serverSocket.accept();
				log.info(new StringBuilder(StringDecoder.decode("")).append(socket.getInetAddress()).toString());
				log.info(StringDecoder.decode(""));
				SocketEventReader eventReader = new SocketEventReader(socket, LogManager.getLoggerRepository());
				Thread t = new Thread(eventReader);
				t.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
