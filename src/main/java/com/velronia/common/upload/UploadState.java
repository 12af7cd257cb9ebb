/*
 * Mutable state of one session's upload: its file list, title, byte counts and a phase code;
 * getProgress derives a percentage from the counts and the phase.
 */
package com.velronia.common.upload;

import java.util.ArrayList;
import java.util.List;

/**
 * The upload of one session, as UploadManager keeps it: the files handed in, their title, the
 * bytes received and the session's last message.
 */
public class UploadState {

	/**
	 * Phase codes held in state; a new instance starts in RECEIVING.
	 */
	public static final int RECEIVING = 0;
	public static final int PROCESSING = 1;
	public static final int DONE = 2;

	/**
	 * getFiles returns this list itself, so UploadManager.submitFiles fills it in place.
	 */
	private final List<String> files = new ArrayList<String>();
	private int state = RECEIVING;
	private long totalBytes;
	private long uploadedBytes;
	/**
	 * The strings start empty rather than null, so their getters return an empty string until they
	 * are set.
	 */
	private String title = "";
	private String redirectUrl = "";
	private String fileName = "";
	private String filePath = "";
	private String message = "";
	private String downloadUrl = "";

	/** The share of the bytes received, 0 to 100. */
	public double getProgress() {
		// With no known total, the result is 100 only in DONE and 0 otherwise; else, for example,
		// 512 of 2048 bytes gives 512 * 100.0 / 2048 = 25.0, and multiplying by the double 100.0
		// first keeps large counts from overflowing long.
		return totalBytes <= 0 ? (state == DONE ? 100.0 : 0.0) : uploadedBytes * 100.0 / totalBytes;
	}

	public int getState() { return state; }
	public void setState(int state) { this.state = state; }
	public long getTotalBytes() { return totalBytes; }
	public void setTotalBytes(long totalBytes) { this.totalBytes = totalBytes; }
	public long getUploadedBytes() { return uploadedBytes; }
	public void setUploadedBytes(long uploadedBytes) { this.uploadedBytes = uploadedBytes; }
	public List<String> getFiles() { return files; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getRedirectUrl() { return redirectUrl; }
	public void setRedirectUrl(String redirectUrl) { this.redirectUrl = redirectUrl; }
	public String getFileName() { return fileName; }
	public void setFileName(String fileName) { this.fileName = fileName; }
	public String getFilePath() { return filePath; }
	public void setFilePath(String filePath) { this.filePath = filePath; }
	public String getMessage() { return message; }
	public void setMessage(String message) { this.message = message; }
	public String getDownloadUrl() { return downloadUrl; }
	public void setDownloadUrl(String downloadUrl) { this.downloadUrl = downloadUrl; }
}
