package com.velronia.util;

/**
 * The number of files and their total size in bytes, as counted in a folder.
 */
public class FolderStats {

	public int fileCount;
	public long totalSize;

	public FolderStats(int count, long size) {
		this.fileCount = count;
		this.totalSize = size;
	}

	public int getFileCount() {
		return fileCount;
	}

	public int getCount() {
		return fileCount;
	}

	public void setCount(int count) {
		this.fileCount = count;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public long getSize() {
		return totalSize;
	}

	public long getTotal() {
		return totalSize;
	}

	public void setSize(long size) {
		this.totalSize = size;
	}

	/** Adds the other counts to these. */
	public void merge(FolderStats other) {
		// A null other leaves these counts as they are. Both fields are public, so callers can
		// also change them without the setters.
		if (other != null) {
			fileCount += other.fileCount;
			totalSize += other.totalSize;
		}
	}

	public void add(FolderStats other) {
		merge(other);
	}
}
