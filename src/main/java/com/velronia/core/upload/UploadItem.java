package com.velronia.core.upload;

import java.io.File;
import java.io.IOException;

import org.apache.commons.fileupload.FileItem;

/**
 * One file of a multipart upload, as UploadParser hands it out.
 */
public class UploadItem {

	private final FileItem item;

	UploadItem(FileItem item) {
		this.item = item;
	}

	/** @return the name of the uploaded file, without the client's folders */
	public String getFieldValue() {
		String name = item.getName();
		if (name == null) {
			return "";
		}
		// Keeps what follows the last '/' or '\', whichever comes later: "C:\a\b.txt" gives
		// "b.txt". A name with neither is kept whole.
		return name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
	}

	/** Writes the uploaded content to the file. */
	public void saveTo(File file) throws IOException {
		try {
			item.write(file);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
