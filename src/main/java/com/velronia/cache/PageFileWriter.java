/*
 * Generates sample content in fixed-size pages and writes it to a file. countPages rounds the page
 * count up, and buildPages fills each page with its repeated page number, cuts it to size and ends
 * it with '_'.
 */
package com.velronia.cache;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import unnamed.StringDecoder;

public class PageFileWriter {

	/**
	 * Builds targetSize bytes of sample content split into pages of pageSize bytes.
	 * Each page is filled with its page number and ends with '_'.
	 */
	public byte[] buildPages (short pageSize, int targetSize) {
		int count = countPages(pageSize, targetSize);
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		
		for (int i = 1; i <= count; i++) {
			StringBuffer s = new StringBuffer();
			// Text is appended until it is longer than pageSize characters, so the copy below has
			// enough material to cut from.
			do {
				s.append(i).append(StringDecoder.decode(""));
			} while (s.length() <= pageSize);
			
			byte[] b;
			int size;
			// Only the last page shrinks to the remainder; for example, pageSize 20 and targetSize
			// 45 give pages of 20, 20 and 5 bytes.
			if (i == count && targetSize % pageSize > 0) {
				size = targetSize % pageSize;
			} else {
				size = pageSize;
			}
			b = Arrays.copyOf(s.toString().getBytes(), size);
			try {
                b[b.length - 1] = '_';
				bOut.write(b);
			} catch (IOException e) {
				System.out.println(new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
			}
		}
		return bOut.toByteArray();
	}

	
	public void writePages(File f, short pageSize, int targetSize) {
		OutputStream out;
		try {
			out = new BufferedOutputStream(new FileOutputStream(f));
			out.write(buildPages (pageSize, targetSize));
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	/*
	 * Number of pages needed to hold targetSize bytes.
	 */
	private int countPages (short pageSize, int targetSize) {
		// Ceiling division: 45 / 20 is 2, plus 1 for the remainder of 5, gives 3; a pageSize of 0
		// throws ArithmeticException.
		int count = targetSize / pageSize;
		return count + ((targetSize % pageSize == 0) ? 0 : 1);
	}
}
