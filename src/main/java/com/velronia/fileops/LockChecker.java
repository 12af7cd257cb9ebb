package com.velronia.fileops;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;

/** Finds the file store a file lives on; null when none can be had. */
public class LockChecker {

	public FileStore getFileStore(File file) {
		try {
			// An I/O failure, such as a file that does not exist, gives null.
			return Files.getFileStore(file.toPath());
		} catch (IOException e) {
			return null;
		}
	}

	public Object check(File file) {
		// Same as getFileStore.
		return getFileStore(file);
	}
}
