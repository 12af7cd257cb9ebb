package com.velronia.largefile;

import java.io.File;

/**
 * The result of sending a file to the server.
 */
public class SendResult {

	private File file;
	private SendStatus status;
	private String message;
	private long size;
	
	
	/**
	 * @param file the file
	 */
	public void setFile(File file) {
		this.file = file;
	}
	/**
	 * @param status the status
	 */
	public void setStatus(SendStatus status) {
		this.status = status;
	}
	/**
	 * @param message the message
	 */
	public void setMessage(String message) {
		this.message = message;
	}
	
	
	/**
	 * The minimum email size reported by the server
	 * @return the size
	 */
	public long getSize() {
		return size;
	}
	/**
	 * @return the status
	 */
	public SendStatus getStatus() {
		return status;
	}
	/**
	 * @return the file
	 */
	public File getFile() {
		return file;
	}
	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}
	/**
	 * The minimum email size reported by the server
	 * @param size the size to set
	 */
	public void setSize(long size) {
		this.size = size;
	}
	
	
}
