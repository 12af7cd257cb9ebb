/*
 * The start time is taken at construction, and the end time stays 0 until appendMessage or
 * setEndTime is called; toString reads a 0 end time as a section of zero length.
 */
package com.velronia.license.log;

/**
 * One timed section of a thread, from PerfLog.trace's ENTER to its EXIT. Its text is the
 * comma separated record that ParsingAppender reads back.
 */
public class PerfEvent {

	private int depth;
	private long threadStart;
	private long startTime;
	private long endTime;
	private String type = "";
	private String thread = "";
	private String label = "";
	private String className = "";
	private String message = "";

	public PerfEvent(int depth, long threadStart) {
		this.depth = depth;
		this.threadStart = threadStart;
		this.startTime = System.currentTimeMillis();
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
		// The first label also serves as the class name, unless setClassName ran earlier.
		if (className.length() == 0) {
			className = label;
		}
	}

	public void setThread(String thread) {
		this.thread = thread;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void appendMessage(String message) {
		// Joins with a space, so appending to an empty message leaves a leading space; each call
		// also marks the end time.
		this.message = this.message + ' ' + message;
		this.endTime = System.currentTimeMillis();
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public String toString() {
		// Example: a start of 1000 and an end of 1250 give "...,1000,1250,250,..."; with no end
		// set, both times are 1000 and the duration is 0.
		long end = endTime == 0 ? startTime : endTime;
		return type + ',' + startTime + ',' + end + ',' + (end - startTime) + ',' + thread + ',' + depth + ',' + threadStart
				+ ',' + label + ',' + className + ",," + message;
	}

}
