/*
 * Hands out new empty files with unique names in one folder and, before each one, deletes the
 * files this same instance made earlier with that prefix once they are older than the time-out.
 * The set of created names limits cleanup to the instance's own files, and the shared instance
 * works in the JVM's temporary folder.
 */
package com.velronia.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates uniquely named temporary files in one folder, and removes those it made
 * that are older than its time-out.
 */
public class TempFileFactory {

	private static final TempFileFactory instance = new TempFileFactory(new File(System.getProperty("java.io.tmpdir")));

	private final File directory;
	private final Set<String> createdNames = ConcurrentHashMap.newKeySet();
	private long timeout;

	public TempFileFactory(File directory) {
		this.directory = directory;
	}

	public static TempFileFactory getInstance() {
		return instance;
	}

	public File getDirectory() {
		directory.mkdirs();
		return directory;
	}

	public void setTimeout(long timeoutMs) {
		this.timeout = timeoutMs;
	}

	/**
	 * @param deleteOnExit true to have the file deleted when the program ends
	 */
	public File createTempFile(String prefix, boolean deleteOnExit, String suffix) {
		// A null or blank prefix becomes "vel". The suffix is trimmed, and a null suffix leaves
		// the choice to Files.createTempFile, which uses ".tmp".
		prefix = prefix == null || prefix.trim().isEmpty() ? "vel" : prefix.trim();
		removeExpired(prefix);
		try {
			File file = Files.createTempFile(getDirectory().toPath(), prefix, suffix == null ? null : suffix.trim()).toFile();
			createdNames.add(file.getName());
			if (deleteOnExit) {
				file.deleteOnExit();
			}
			return file;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public File createTempFile(String prefix) {
		return createTempFile(prefix, true, null);
	}

	public File createTempFile() {
		return createTempFile(null);
	}

	public File newTempFile() {
		return createTempFile();
	}

	public File getFile() {
		return createTempFile();
	}

	private void removeExpired(String prefix) {
		// A time-out of zero or less, the default, turns cleanup off. With 60000, a file of this
		// instance last modified 90 seconds ago is deleted, and its name leaves the set only if
		// the delete succeeds.
		File[] files = timeout <= 0 ? null : directory.listFiles((dir, name) -> name.startsWith(prefix) && createdNames.contains(name));
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isFile() && files[i].lastModified() < System.currentTimeMillis() - timeout) {
				if (files[i].delete()) {
					createdNames.remove(files[i].getName());
				}
			}
		}
	}
}
