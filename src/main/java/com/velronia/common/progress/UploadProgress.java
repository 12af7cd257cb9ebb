/*
 * Mutable record of one session's upload; UploadProgressRegistry files it under its session id, so
 * setSessionId must be called before register.
 */
package com.velronia.common.progress;

/**
 * The progress of one upload of a session, as UploadProgressRegistry keeps it.
 */
public class UploadProgress {

	private boolean finished;
	private long bytesRead;
	private long totalBytes;
	private String fileName;
	private String message;
	private String sessionId;

	public UploadProgress(boolean finished) {
		this.finished = finished;
	}

	/**
	 * Package-private, so only code in this package can flip it; UploadProgressRegistry.complete
	 * sets it to true once the upload ends.
	 */
	void setFinished(boolean finished) {
		this.finished = finished;
	}

	public void setBytesRead(long bytesRead) {
		this.bytesRead = bytesRead;
	}

	public void setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
