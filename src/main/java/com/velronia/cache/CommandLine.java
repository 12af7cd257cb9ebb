/*
 * Parses command-line flags into a mode (server or sender), a transport (plain TCP when the
 * simple-transfer flag is set, otherwise the UDP path) and transfer settings, then dispatches to
 * one of four private routines. The server side either reads one upload per TCP connection through
 * TcpTransfer.serve, or starts a UdpServer with a UdpFileSender as its packet handler and then
 * reads console commands. Those commands query missing chunks, toggle debugging or save the data
 * of transfer 0. The sender side either streams the file over TCP or hands it to
 * FileTransferClient with the chosen chunk size and window.
 */
package com.velronia.cache;

import com.velronia.util.AppContext;
import com.velronia.util.FileUtils2;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;

import unnamed.StringDecoder;

/**
 * Command line tool that either listens on the designated port or sends a file.
 */
public class CommandLine {
	/**
	 * Times a plain TCP send of the named file and prints the elapsed milliseconds;
	 * TcpTransfer.sendFile catches its own IOExceptions, so a failed send still prints a duration.
	 */
	private static void sendFile(int port, String ip, String sendFile) {
		long now = System.currentTimeMillis();
		new TcpTransfer().sendFile(ip, port, new File(sendFile));
		System.out.println(new StringBuilder(StringDecoder.decode("")).append(System.currentTimeMillis()-now).append(StringDecoder.decode("")).toString());
	}

	private static void printUsage() {
		System.out.println(StringDecoder.decode(""));

		System.out.println(StringDecoder.decode(""));
		System.out.println();
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));

		System.out.println();
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
	}

	/**
	 * Runs as server or as sender depending on the arguments.
	 * @param args
	 */
	public static void main(String[] args) {
		
		
		// Defaults are server mode on port 31000, the UDP path, chunk size 100, window 0 and an
		// empty host; filename stays null unless a flag sets it, and transferFile then returns
		// without sending.
		boolean server = true;
		boolean simpleTransfer = false;
		int port = 31000;
		String host = "";
		String filename = null;
		int window = 0;
		int chunk = 100;
		boolean useFilename = true;

		// Flags that take a value advance i to consume the next argument, so such a flag given
		// last throws ArrayIndexOutOfBoundsException, and a non-numeric port, window or chunk
		// throws NumberFormatException. Unrecognised arguments are skipped, and a later flag
		// overrides an earlier one.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals(StringDecoder.decode(""))) {
				server = true;
			} else if (args[i].equals(StringDecoder.decode(""))) {
				server = false;
			} else if (args[i].equals(StringDecoder.decode(""))) {
				port = Integer.parseInt(args[++i]);
			} else if (args[i].equals(StringDecoder.decode(""))) {
				host = args[++i];
			} else if (args[i].equals(StringDecoder.decode(""))) {
				filename = args[++i];
			} else if (args[i].equals(StringDecoder.decode(""))) {
				window = Integer.parseInt(args[++i]);
			} else if (args[i].equals(StringDecoder.decode(""))) {
				chunk = Integer.parseInt(args[++i]);
			} else if (args[i].equals(StringDecoder.decode(""))) {
				simpleTransfer = true;
			} else if (args[i].equals(StringDecoder.decode(""))) {
				// Any value other than the one matched case-insensitively here turns useFilename
				// off, which makes transferFile send a temp file under fixed names instead of the
				// given path.
				useFilename = args[++i].equalsIgnoreCase(StringDecoder.decode(""));
			} else if (args[i].equals(StringDecoder.decode(""))) {
				printUsage();
				return;
			}
		}

		if (server) {
			if (simpleTransfer)
				listen(port);
			else
				runServer(port);
		} else {
			// Send file
			if (simpleTransfer)
				sendFile(port, host, filename);
			else
				transferFile(port, host, filename, window, chunk, useFilename);
		}

	}

	/**
	 * Starts the UDP server together with its TCP listener, then blocks reading console lines;
	 * every query passes transfer id 0 to the sender, and a numeric line prints that chunk's
	 * string. Only the exit command or an IOException ends the process.
	 */
	private static void runServer(int port) {
		try {
			UdpFileSender l = new UdpFileSender();
			new UdpServer(port, l).start(true);
			// A little bit of interaction
			Scanner scanner = new Scanner(System.in);
			while (true) {
				// Scanner.nextLine throws NoSuchElementException once standard input reaches end
				// of stream.
				String line = scanner.nextLine();
				if (line.equals(StringDecoder.decode(""))) {
					System.exit(0);
				} else if (line.equals(StringDecoder.decode(""))) {
					System.out.println(l.listMissingIndices((short) 0));
				} else if (line.equals(StringDecoder.decode("")))
					System.out.println(l.describeMissing((short) 0));
				else if (line.equals(StringDecoder.decode(""))) {
					l.toggleDebug();
					System.out.println(new StringBuilder(StringDecoder.decode("")).append(l.debugEnabled ? StringDecoder.decode("") : StringDecoder.decode("")).toString());
				}
				else if (line.equals(StringDecoder.decode(""))) {
					File file = AppContext.getStorage().getFile(StringDecoder.decode(""), true);
					l.saveFile(file, (short) 0);
					System.out.println(new StringBuilder(StringDecoder.decode("")).append(file.getAbsolutePath()).toString());
				}
				else if (FileUtils2.isNumeric(line))
					System.out.println(l.getChunkString(Integer.parseInt(line), (short) 0));
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}

	}

	private static void listen(int port) {
		new TcpTransfer().serve(port);
	}

	/**
	 * Transfer a file
	 */
	private static void transferFile(int port, String host, String filename, int window, int chunk, boolean useFilename) {
		// The client is created and configured with chunk and window before the filename check, so
		// a null filename still builds a client but sends nothing.
		FileTransferClient s = new FileTransferClient(host, port);
		s.configure(chunk, window);
		try {
			if (filename == null)
				return;

			if (useFilename) {
				File f = new File(filename);
				if (f.exists()) {				
					long now = System.currentTimeMillis();
					// Sends the file with a logging TransferStats and prints the elapsed
					// milliseconds; the literal 1 and 1L arguments are passed as they stand.
					s.sendFile(new TransferStats(true), f, 1, 1L);
					System.out.println(new StringBuilder(StringDecoder.decode("")).append(System.currentTimeMillis()-now).append(StringDecoder.decode("")).toString());
				} else {
					System.out.println(new StringBuilder(String.valueOf(filename)).append(StringDecoder.decode("")).toString());
				}
			} else // use text
			{
				// Text mode ignores the given filename and sends a temp file from application
				// storage under fixed names, printing the elapsed time and that file.
				File f = AppContext.getStorage().getTempFile(StringDecoder.decode(""));
				long now = System.currentTimeMillis();
				s.sendFileWithNames(new TransferStats(true), f, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
				System.out.println(new StringBuilder(StringDecoder.decode("")).append(System.currentTimeMillis()-now).append(StringDecoder.decode("")).append(f).toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
