package com.velronia.util;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;

import com.velronia.errors.CodedException;
import com.velronia.tasks.Task;
import com.velronia.tasks.TaskScheduler;

/**
 * Helper class for appending lines to files. A single instance keeps one buffered writer per file.
 * It registers itself with the TaskScheduler, which calls execute() to flush the writers.
 *
 */
public class FileLogger implements Task {
	private Hashtable<String,PrintWriter>  writers;
	private static FileLogger instance = null;

	/**
	 * Forces the File Logger to write to the disk
	 *
	 */
	public void flush() {
		execute(false);
	}
	
	private FileLogger() {
		writers = new Hashtable<String,PrintWriter>();
		TaskScheduler.getInstance().addTask(this);
	}

	/* (non-Javadoc)
	 * @see com.velronia.tasks.Task#execute(boolean)
	 */
	@Override
	public void execute(boolean force) {
		for( Enumeration en = writers.elements(); en.hasMoreElements(); ) {
			PrintWriter writer = (PrintWriter) en.nextElement();
			writer.flush();
			if (force) {
				writer.close();
			}
		}
	}
	
	private PrintWriter openWriter(String file) throws CodedException {
		try {
			Writer fw = new FileWriter(file,true);
			Writer bw = new BufferedWriter(fw);
			PrintWriter writer = new PrintWriter(bw,false);
			writers.put(file, writer);
			return writer;
		} catch (IOException e) {
			throw new CodedException(e.getMessage(),e);
		}
	}
	
	public static FileLogger getInstance() {
		if (instance == null) {
			instance = new FileLogger();
		}
		return instance;
	}
	
	/**
	 * Writes the data as a line into a file. This method is synchronized so that writes happen one at a time.
	 * 
	 * @param line The data to write to a file
	 * @param file The file where the data needs to be written to.
	 * @throws CodedException
	 */
	public synchronized void writeLine(String line, String file) throws CodedException {
		PrintWriter writer = writers.get(file);
		if (writer == null) {
			writer = openWriter(file);
		}
		writer.println(line);
	}
	
	/* (non-Javadoc)
	 * @see com.velronia.tasks.Task#getName3()
	 */
	@Override
	public String getName3() {
		return unnamed.A.F("");
	}
}
