/*
 * Wraps a File with a sort mode and direction so that a list of entries sorts by modification
 * time, length or name. compareTo uses only the receiving entry's mode and direction, so entries
 * sorted together should share them.
 */
package com.velronia.util;

import java.io.File;

public class FileSortEntry implements Comparable<FileSortEntry> {
	public static final int SORT_BY_TIME = 1;
	public static final int SORT_BY_SIZE = 2;
	public static final int SORT_BY_NAME = 3;
	private File file;
	private int sortMode;
	private boolean descending;

	public FileSortEntry(File file, int sortBy, boolean descending) {
		this.file = file;
		this.sortMode = sortBy;
		this.descending = descending;
	}

	public File getFile() {
		return file;
	}

	@Override
	public int compareTo(FileSortEntry o) {

		int rc = 0;

		switch (sortMode) {
		case SORT_BY_TIME:
			rc = Long.compare(file.lastModified(), o.file.lastModified());
			break;
		case SORT_BY_SIZE:
			rc = Long.compare(file.length(), o.file.length());
			break;
		case SORT_BY_NAME:
			rc = file.getName().compareTo(o.file.getName());
			break;
		// An unrecognized mode leaves rc at 0, so every pair compares equal.
		default:
			break;
		}

		if (descending) rc = rc * -1;

		return rc;
	}

}
