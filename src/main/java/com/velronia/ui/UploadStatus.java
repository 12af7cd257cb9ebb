/*
 * A serializable snapshot of one upload that QuickShareApp reads after each getStatus call to fill
 * its popup. The fields carry no rules of their own, and whatever the servlet leaves unset arrives
 * as null or 0.
 */
package com.velronia.ui;

import java.io.Serializable;

/**
 * A snapshot of the session's upload, as QuickShareServlet.getStatus fills it.
 */
@SuppressWarnings("serial")
public class UploadStatus implements Serializable {

	private String title;
	private String redirectUrl;
	/**
	 * QuickShareApp shows this key as the popup's status text.
	 */
	private String fileKey;
	private String fileName;
	private String filePath;
	private String message;
	private String downloadUrl;
	/**
	 * This is a double, but QuickShareApp casts it to int for setDetails, so 42.9 arrives there as
	 * 42.
	 */
	private double progress;

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getRedirectUrl() { return redirectUrl; }
	public void setRedirectUrl(String redirectUrl) { this.redirectUrl = redirectUrl; }
	public String getFileKey() { return fileKey; }
	public void setFileKey(String fileKey) { this.fileKey = fileKey; }
	public String getFileName() { return fileName; }
	public void setFileName(String fileName) { this.fileName = fileName; }
	public String getFilePath() { return filePath; }
	public void setFilePath(String filePath) { this.filePath = filePath; }
	public String getMessage() { return message; }
	public void setMessage(String message) { this.message = message; }
	public String getDownloadUrl() { return downloadUrl; }
	public void setDownloadUrl(String downloadUrl) { this.downloadUrl = downloadUrl; }
	public double getProgress() { return progress; }
	public void setProgress(double progress) { this.progress = progress; }
}
