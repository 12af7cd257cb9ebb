/*
 * Records how attachments are handled through an integer mode. In list mode it collects file and
 * name pairs as AttachmentInfo entries, which getAttachments returns.
 */
package com.velronia.mail.attach;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AttachmentSaver {
	public static final int MODE_NONE = 0;
	public static final int MODE_FILE = 1;
	public static final int MODE_LIST = 2;

	private int mode = MODE_NONE;
	private List<AttachmentInfo> attachments = null;

	/**
	 * Setting MODE_LIST creates a fresh list and drops any earlier entries. Other modes leave the
	 * list as it was.
	 */
	public void setMode(int mode) {
		this.mode = mode;
		if (mode == MODE_LIST) {
			attachments = new ArrayList();
		}
	}

	public int getMode() {
		return mode;
	}

	public List<AttachmentInfo> getAttachments() {
		return attachments;
	}

	/**
	 * Call setMode(MODE_LIST) first, because the list stays null until then.
	 */
	public void addAttachment(File file, String name) {
		AttachmentInfo info = new AttachmentInfo();
		info.setName(name);
		info.setFile(file);
		attachments.add(info);
	}

}
