package com.velronia.wefmanager.gui;

import unnamed.StringDecoder;

public class FileItem {

	private String fileName;
	private String filePath;
	private boolean directory;
	private String parentPath;
	private long size;
	public static final String FOLDER_LABEL = "Folder";
	private int level;
	private String owner;

	/**
	 * Returns the parent path.
	 */
	public String getParentPath() {
		return parentPath;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public boolean isDirectory() {
		return directory;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getExtension() {
		if (directory) {
			return FOLDER_LABEL;
		}
		int i;
		if (fileName != null && (i = fileName.lastIndexOf('.')) >= 0) {
			return fileName.substring(i + 1) + StringDecoder.decode("");
		}
		else {
			return StringDecoder.decode("");
		}
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setDirectory(boolean directory) {
		this.directory = directory;
	}

	public void setParentPath(String parentPath) {
		this.parentPath = parentPath;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getFileName() {
		return fileName;
	}

	public long getSize() {
		return size;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	/**
	 * Returns the relative path of this file in relation to the parent
	 * 
	 * @param parentPath
	 *            the path to subtract
	 * @return the file path with the prefix stripped, or the given parent path if the file path does not start
	 *         with it
	 */
	public String relativeTo(String parentPath) {
		if (filePath != null && filePath.startsWith(parentPath)) {
			return filePath.substring(parentPath.length());
		}
		else {
			return parentPath;
		}
	}

	public String getOwner() {
		return owner;
	}

	public int getLevel() {
		return level;
	}
}
