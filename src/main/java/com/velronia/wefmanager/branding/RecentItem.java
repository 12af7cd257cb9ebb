/*
 * A mutable record of a recent file entry holding a label, file name, MIME type, description, URL
 * and creation time. It sorts newest first by creation time and reports its age measured against
 * the current clock.
 */
package com.velronia.wefmanager.branding;

import com.velronia.util.FileUtils2;

import unnamed.StringDecoder;

public class RecentItem implements Comparable<RecentItem> {

	private String label;
	private String fileName;
	private long createdAt;
	private String mimeType;
	private String description;
	private String url;

	@Override
	public int compareTo(RecentItem o) {
		// Larger timestamps sort first; for example, items created at 2000 and 1000 sort as 2000
		// then 1000. Comparing explicitly avoids the overflow that subtracting two longs could
		// cause.
		if (this.createdAt > o.createdAt) {
			return -1;
		} else if (this.createdAt < o.createdAt) {
			return 1;
		} else {
			return 0;
		}
	}

	public String getDescription() {
		return description;
	}

	public String getUrl() {
		return url;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getFileName() {
		return fileName;
	}

	public String getAge() {
		// Passes the milliseconds elapsed since creation; for example, an item created 60000 ms
		// ago gives formatElapsed(60000), and a createdAt in the future gives a negative value.
		return FileUtils2.formatElapsed(System.currentTimeMillis() - createdAt) + StringDecoder.decode("");
	}

	public String getLabel() {
		return label;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public long getCreatedAt() {
		return createdAt;
	}

}
