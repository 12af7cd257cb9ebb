/*
 * Holds one message part's bytes, content type and optional file name. The text constructor stores
 * its text as UTF-8 bytes.
 */
package com.velronia.mail.attach;

import java.nio.charset.StandardCharsets;

public class MessagePart {
	private byte[] data;
	private String contentType;
	private String fileName;

	public byte[] getData() {
		return data;
	}

	public MessagePart(byte[] data, String contentType) {
		this.data = data;
		this.contentType = contentType;
	}

	public String getContentType() {
		return contentType;
	}

	/**
	 * A null txt makes getBytes throw NullPointerException.
	 */
	public MessagePart(String txt, String contentType) {
		this.data = txt.getBytes(StandardCharsets.UTF_8);
		this.contentType = contentType;
	}

	/**
	 * Leaves every field null until the setters are called.
	 */
	public MessagePart() {
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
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
