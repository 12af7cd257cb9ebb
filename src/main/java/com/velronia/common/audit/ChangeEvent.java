package com.velronia.common.audit;

/**
 * A change to a file or folder (created, renamed, moved, deleted) that the WebDAV resources
 * report to their ChangeListeners.
 */
public class ChangeEvent {

	/**
	 * These fields are public and set directly; the location fields below are private and have
	 * getters only.
	 */
	public String id;
	public long time;
	public String category;
	public String level;
	public String tag;
	public String detail;

	private String host;
	private String clientIp;
	private String directory;
	private String fileName;
	private String oldDirectory;
	private String oldFileName;

	public String getHost() {
		return host;
	}

	public String getClientIp() {
		return clientIp;
	}

	public String getDirectory() {
		return directory;
	}

	public String getFileName() {
		return fileName;
	}

	public String getOldDirectory() {
		return oldDirectory;
	}

	public String getOldFileName() {
		return oldFileName;
	}
}
