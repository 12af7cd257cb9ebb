/*
 * Command-line tool that reads two files byte by byte in lockstep and prints how many leading
 * bytes they share. Given a third argument, it also writes that common prefix to the named file.
 */
package com.velronia.delta;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import unnamed.StringDecoder;

public class FileComparator {

	
	private static void printUsage () {
		System.out.println(StringDecoder.decode(""));
	}
	
	public static void main (String[] args) {
		
		// With fewer than two paths it prints usage and exits. The third argument is opened with
		// FileOutputStream, so it is a file path, not a directory.
		if (args.length < 2) {
			printUsage();
			return;
		}
		String outputDir = null;

		String sourcePath = null, targetPath = null;
		sourcePath = args[0];
		targetPath = args[1];
		if (args.length >= 3) {
			outputDir = args[2];
		}

		try {
			FileInputStream fstream1 = new FileInputStream(new File(sourcePath));
			BufferedInputStream sis1 = new BufferedInputStream(fstream1);
			FileInputStream fstream2 = new FileInputStream(new File(targetPath));
			BufferedInputStream sis2 = new BufferedInputStream(fstream2);
			BufferedOutputStream tos = null;
			
			if (outputDir != null) {
				tos = new BufferedOutputStream(new FileOutputStream(outputDir));
			}
			long totalCopied = 0;
			int b1, b2;
			while (true) {
				b1 = sis1.read();
				b2 = sis2.read();
				// Stops at the first mismatch or at the end of either file, so the count is the
				// common prefix length; for example, "abcX" and "abcY" give 3.
				if (b1 == -1 || b2 == -1 || b1 != b2) {
					break;
				}
				if (tos != null) {
					tos.write(b1);
				}
				totalCopied++;
			}
			System.out.println(StringDecoder.decode("") + totalCopied);
			
			sis1.close();
			sis2.close();
			if (tos != null) {
				tos.close();
			}
		}
		catch (IOException ex) {
			// An open or read failure only prints the stack trace, and no count is printed.
			ex.printStackTrace();
		}		
	}
}
