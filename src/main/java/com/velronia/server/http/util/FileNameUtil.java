package com.velronia.server.http.util;

import org.apache.commons.io.FilenameUtils;

/**
 * File names of request paths.
 */
public class FileNameUtil {

	/** The file name of a path: its last segment. */
	public static String lookupName(String path) {
		// Both separators count: "a/b\c.txt" gives "c.txt", and null gives null.
		return FilenameUtils.getName(path);
	}
}
