package com.velronia.commons.app;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

/**
 * Makes test files of a given size, filled with random bytes or with zeros.
 */
public class ArbitraryFile {

	/**
	 * @param path the file to write
	 * @param megabytes its size in MB
	 * @param zeros true for a file of zeros, false for random bytes
	 */
	public static void createFile(String path, double megabytes, boolean zeros) throws IOException {
		long left = (long) (megabytes * 1024 * 1024);
		byte[] buf = new byte[64 * 1024];
		Random random = new Random();
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(path))) {
			while (left > 0) {
				if (!zeros) {
					random.nextBytes(buf);
				}
				int n = (int) Math.min(buf.length, left);
				out.write(buf, 0, n);
				left -= n;
			}
		}
	}
}
