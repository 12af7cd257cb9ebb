package com.velronia.util;

import java.util.Date;

import unnamed.StringDecoder;

/**
 * One listing row holds a name, a size in bytes and a modification time in epoch milliseconds,
 * which toString lays out as fixed-width columns.
 */
public class FileEntry {
	public long size;
	public long modified;
	public String name;

	FileEntry(String name, long size, Date modified) {
		this.name = name;
		this.size = size;
		// A null date leaves modified at 0.
		if (modified != null) {
			this.modified = modified.getTime();
		}
	}

	FileEntry(String name, long size, long modified) {
		this.name = name;
		this.size = size;
		this.modified = modified;
	}
	
	/**
	 * size and modified stay 0 here.
	 */
	FileEntry(String name) {
		this.name = name;
	}

	public String formatModified() {
		return FileUtils2.formatTime(modified);
	}
	
	@Override
	public String toString(){
		// its length is the width of the modified column
		String widthTemplate = StringDecoder.decode("");
		String r = "";
		// A size of -1 prints as a blank 12-character column instead of a formatted size.
		if (size == -1)
			r = FileUtils2.pad("", 12, ' ');
		else
			r = FileUtils2.pad(FileUtils2.formatSize(size), 12, ' ');
		
		// The modified column is padded to the template's length so that names start in the same
		// column.
		r += StringDecoder.decode("") + FileUtils2.pad(formatModified(), widthTemplate.length(),  ' ') + StringDecoder.decode("") + name;
		return r;
	}
}
