package com.velronia.core.util;

/**
 * A unit of work handed to a RecordListener; ThreadLimiter numbers each one it starts.
 */
public class RecordEntry {

	/** The number under which the entry was started */
	public int id;
	public int threadNumber;

	/**
	 * Both fields take the same number.
	 */
	public void setSequence(int sequence) {
		this.id = sequence;
		this.threadNumber = sequence;
	}
}
