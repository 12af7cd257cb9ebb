package com.velronia.commons.app;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Random;

/**
 * Makes files of a given size in megabytes, for tests of copies and transfers.
 */
public class ArbitraryFile {

	/**
	 * 1024 * 1024 fits in an int, and the result is widened to long.
	 */
	private static final long MB = 1024 * 1024;

	/** Sets the file to the size at once; its content is zeros. */
	public static void createFileFast(File file, double sizeMb) throws IOException {
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			// Fractions of a byte are cut off: 0.5 MB gives 524288 bytes.
			raf.setLength((long) (sizeMb * MB));
		}
	}

	/** Writes the file out byte by byte: random bytes, or a repeated byte pattern. */
	public static void createFile(String path, double sizeMb, boolean random) throws IOException {
		long size = (long) (sizeMb * MB);
		byte[] buf = new byte[8192];
		Random rnd = new Random();
		for (int i = 0; i < buf.length; i++) {
			// Unless random is set, the content repeats the bytes 0 to 255 every 256 bytes.
			buf[i] = (byte) i;
		}
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(path))) {
			for (long done = 0; done < size; done += buf.length) {
				if (random) {
					rnd.nextBytes(buf);
				}
				// The last write is cut to what is left: 10000 bytes go out as 8192, then 1808.
				out.write(buf, 0, (int) Math.min(buf.length, size - done));
			}
		}
	}
}
