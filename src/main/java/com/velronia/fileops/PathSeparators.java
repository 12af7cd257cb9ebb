package com.velronia.fileops;

import com.velronia.util.FileUtils2;

/**
 * A simple utility that substitutes path separator to a standard form
 */
public class PathSeparators {

	/**
	 * Replaces the foreign path separator with the platform's separator.
	 * 
	 * @param fileSystemPath
	 *            Path to convert
	 * @return Path using the platform's separator
	 */
	public static String toPlatformSeparators(String fileSystemPath) {
		char currSeparator = FileUtils2.separator.charAt(0);
		switch (currSeparator) {
		case '/':
			return (fileSystemPath.replace('\\', currSeparator));

		case '\\':
			return (fileSystemPath.replace('/', currSeparator));

		default:
			return (fileSystemPath);
		}
	}
}
