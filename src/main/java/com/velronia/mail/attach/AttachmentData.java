/*
 * Mutable holder for one attachment's bytes, file name, content type and content ID. The setters
 * store values as given, with no checks.
 */
package com.velronia.mail.attach;

public class AttachmentData {
	private byte[] data;
	private String contentId;

	public String getContentId() {
		return contentId;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	private String fileName;
	private String contentType;

	/**
	 * Returns the stored array itself, not a copy, so a caller's changes show in this object.
	 */
	public byte[] getData() {
		return data;
	}

	public String getFileName() {
		return fileName;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
