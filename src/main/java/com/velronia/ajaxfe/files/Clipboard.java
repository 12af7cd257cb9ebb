package com.velronia.ajaxfe.files;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The files a session has cut or copied, kept in the session until they are pasted.
 */
@SuppressWarnings("serial")
public class Clipboard implements Serializable {

	private final boolean cut;
	/**
	 * getFiles hands out this list itself, so files a caller adds there are part of the clipboard.
	 */
	private final List<File> files = new ArrayList<File>();

	public Clipboard(boolean cut) {
		this.cut = cut;
	}

	public void add(File f) {
		files.add(f);
	}

	public List<File> getFiles() {
		return files;
	}

	/** Whether the pasted files stay where they were (copy), rather than move (cut). */
	public boolean keepsSource() {
		// A cut clipboard moves its files on paste; a copy clipboard leaves them in place.
		return !cut;
	}

	@Override
	public String toString() {
		return (cut ? "cut " : "copy ") + files;
	}
}
