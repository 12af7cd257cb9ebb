package com.velronia.mail.attach;

import java.io.File;

/**
 * <p>Title: Attachment</p>
 * <p>Description: Holds the file and the name of an attachment.</p>
 */
public class Attachment {

	private File file;
	private String name;

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
