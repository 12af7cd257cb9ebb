/*
 * Pairs a name with a file for one attachment through plain getters and setters.
 */
package com.velronia.mail.attach;

import java.io.File;

public class AttachmentInfo {

	private String name;
	private File file;

	public void setFile(File file) {
		this.file = file;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public File getFile() {
		return file;
	}

}
