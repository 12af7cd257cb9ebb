/*
 * A mutable holder of descriptive text fields and a duration, with a formatter that joins title,
 * location and notes into one display string. Each of those three fields is appended with a prefix
 * when it has non-blank content and replaced by a fixed fallback otherwise.
 */
package com.velronia.wefmanager.branding;

import com.velronia.util.FileUtils2;

import unnamed.StringDecoder;

public class ServerInfo2 {

	private String title;
	private String summary;
	private String location;
	private String remark;
	private long duration;
	private String notes;
	private String tag;

	public ServerInfo2() {
	}

	public String getTag() {
		return tag;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public long getDuration() {
		return duration;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLocation() {
		return location;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getDurationText() {
		// Zero or negative durations, including the default 0 when setDuration was never called,
		// give the fixed fallback text instead of a formatted time.
		if (duration <= 0) {
			return StringDecoder.decode("");
		}
		return FileUtils2.formatTime(duration);
	}

	public String getSummary() {
		return summary;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getNotes() {
		return notes;
	}

	public String getTitle() {
		return title;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String toDisplayString() {

		StringBuffer buf = new StringBuffer();

		// Because of trim, a value made only of spaces counts as empty and gets the fallback.
		if (title != null && title.trim().length() != 0 && !title.equalsIgnoreCase("")) {
			buf.append(StringDecoder.decode("")).append(title);
		} else {
			buf.append(StringDecoder.decode(""));
		}
		// Separators are appended whichever branch ran, so the output always holds the three
		// sections in the same order.
		buf.append(StringDecoder.decode(""));

		if (location != null && location.trim().length() != 0 && !location.equalsIgnoreCase("")) {
			buf.append(StringDecoder.decode("")).append(location);
		} else {
			buf.append(StringDecoder.decode(""));
		}
		buf.append(StringDecoder.decode(""));
		if (notes != null && notes.trim().length() != 0 && !notes.equalsIgnoreCase("")) {
			buf.append(StringDecoder.decode("")).append(notes);
		} else {
			buf.append(StringDecoder.decode(""));
		}
		return buf.toString();
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}
}
