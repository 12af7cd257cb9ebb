package com.velronia.common.util.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Appends log lines to a file in a folder: the name given, or the name plus a suffix.
 */
public class FileLogTarget implements LogTarget {

	private final File file;

	public FileLogTarget(File dir, String name, String suffix) {
		this.file = new File(dir, suffix == null ? name : name + suffix);
	}

	/**
	 * Synchronized so that lines written by several threads to this target do not mix.
	 */
	@Override
	public synchronized void write(String line) {
		// The folder is made on every write, so one removed while running is made again.
		file.getParentFile().mkdirs();
		try (Writer w = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
			w.write(line);
			w.write("\r\n");
		} catch (IOException e) {
			System.err.println(file + ": " + e.getMessage());
		}
	}
}
