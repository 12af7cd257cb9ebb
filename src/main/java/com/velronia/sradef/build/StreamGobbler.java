/*
 * Thread that reads text lines from an input stream until the end of the stream. Each line is
 * printed to standard output after the prefix and, when an output stream is given, also written to
 * it. The two-argument constructor passes null for that output, so only the echo to standard
 * output happens.
 */
package com.velronia.sradef.build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

class StreamGobbler extends Thread {
	
	InputStream input;
	String prefix;
	OutputStream output;

	StreamGobbler(InputStream is, String prefix) {
		this(is, prefix, null);
	}
	
	StreamGobbler(InputStream is, String prefix, OutputStream os) {
		this.input = is;
		this.prefix = prefix;
		this.output = os;
	}

	/**
	 * The reader and writer are not closed here, so both streams stay open for their owner.
	 */
	public void run() {
		try {
			PrintWriter pw = null;
			if (output != null) {
				pw = new PrintWriter(output);
			}
			InputStreamReader isr = new InputStreamReader(input);
			BufferedReader br = new BufferedReader(isr);
			String s = null;
			// readLine strips line terminators, and println adds the platform separator back on
			// both outputs.
			while ((s = br.readLine()) != null) {
				if (pw != null) {
					pw.println(s);
				}
				System.out.println(prefix + s);
			}
			if (pw != null) {
				// The copy is flushed once, at the end of the input.
				pw.flush();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
