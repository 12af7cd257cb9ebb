/*
 * Prints the message of every info and error event to the PrintWriter and flushes at once. No
 * newline is added, and both kinds print the same way.
 */
package com.velronia.cache2;

import java.io.PrintWriter;

public class PrintWriterListener implements StatusListener {
	private PrintWriter writer;
	@Override
	public void onInfo(StatusEvent event) {
		writer.print(event.getMessage());
		writer.flush();
	}
	@Override
	public void onError(StatusEvent event) {
		writer.print(event.getMessage());
		writer.flush();
	}
	public PrintWriterListener(PrintWriter writer) {
		super();
		this.writer = writer;
	}

}
