package com.velronia.util;

import java.io.File;

/**
 * Where the program keeps its files: its root folder (the working folder unless
 * configured), its data folder, and its temporary files.
 */
public class AppContext {

	private static final AppContext instance = new AppContext();

	/**
	 * The working folder until configure is called.
	 */
	private File rootDirectory = new File(System.getProperty("user.dir"));
	private final TempFileFactory tempFiles = TempFileFactory.getInstance();

	public static AppContext getInstance() {
		return instance;
	}

	public static TempFileFactory getTempFileFactory() {
		return instance.tempFiles;
	}

	public static TempFileFactory getTempFactory() {
		return getTempFileFactory();
	}

	public static AppContext getStorage() {
		return instance;
	}

	public static AppContext getServerContext() {
		return instance;
	}

	/**
	 * @param rootDirectory the program's root folder
	 * @param timeout the age in ms after which temporary files are removed; negative keeps the current one
	 */
	public void configure(String rootDirectory, int timeout) {
		// Trimmed and made absolute; a null folder throws NullPointerException.
		this.rootDirectory = new File(rootDirectory.trim()).getAbsoluteFile();
		// timeout is an int, so at most 2147483647 ms, about 24.8 days.
		if (timeout >= 0) {
			setTimeout(timeout);
		}
	}

	public void setTimeout(long timeoutMs) {
		tempFiles.setTimeout(timeoutMs);
	}

	public File getRootDirectory() {
		return rootDirectory;
	}

	public File getDataDirectory() {
		// The data folder is the root folder itself, created on first use.
		rootDirectory.mkdirs();
		return rootDirectory;
	}

	public File getDataDir() {
		return getDataDirectory();
	}

	/** A file of the given name in the data folder. */
	public File getFile(String name) {
		// The name is trimmed: " a.txt " gives the file "a.txt" there.
		return new File(getDataDirectory(), name.trim());
	}

	public File getTempDir() {
		return tempFiles.getDirectory();
	}

	public String getTempPath() {
		return getTempDir().getAbsolutePath();
	}

	/** A new, empty folder of its own in the temporary folder. */
	public File getTempDirectory() {
		// A fresh temporary file reserves a unique name; it is then replaced by a folder of that
		// name.
		File dir = tempFiles.createTempFile(null, false, null);
		dir.delete();
		dir.mkdirs();
		return dir;
	}

	public File createTempFile(String prefix, boolean deleteOnExit, String suffix) {
		return tempFiles.createTempFile(prefix, deleteOnExit, suffix);
	}

	public File createTempFile(String prefix) {
		return tempFiles.createTempFile(prefix);
	}

	public File createTempFile() {
		return tempFiles.createTempFile();
	}

	public File createFile(String prefix, boolean deleteOnExit, String suffix) {
		return createTempFile(prefix, deleteOnExit, suffix);
	}

	public File resolve(String prefix, boolean deleteOnExit, String suffix) {
		return createTempFile(prefix, deleteOnExit, suffix);
	}

	public File getFile(String prefix, boolean deleteOnExit) {
		return createTempFile(prefix, deleteOnExit, null);
	}

	public File getTempFile(String prefix) {
		return createTempFile(prefix);
	}

	public File getTempFile() {
		return createTempFile();
	}

	/** A temporary file of the given name prefix, or of none when null. */
	public File getWorkFile(String prefix) {
		return createTempFile(prefix);
	}
}
