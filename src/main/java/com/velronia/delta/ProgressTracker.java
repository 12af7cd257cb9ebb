/*
 * Collects the figures of one block search through its setters and, on finish, writes them as a
 * single debug line together with the time elapsed since the start.
 */
package com.velronia.delta;

import java.io.File;

import com.velronia.license.log.PerfLog;

/**
 * Progress of a block search through a file.
 */
public class ProgressTracker {

	private long startTime;

	private File file;

	private int blockSize;

	private int maxParts;

	private long bytes;

	private int count;

	private long position;

	public void setStartTime(long t) {
		startTime = t;
	}

	public void setFile(File f) {
		file = f;
	}

	public void setBlockSize(int s) {
		blockSize = s;
	}

	public void setMaxParts(int m) {
		maxParts = m;
	}

	public void setBytes(long b) {
		bytes = b;
	}

	public void setCount(int c) {
		count = c;
	}

	public void setPosition(long p) {
		position = p;
	}

	/**
	 * Elapsed time is measured from the value given to setStartTime, so if that was never called
	 * the figure is the whole epoch millisecond count.
	 */
	public void finish() {
		PerfLog.log3(PerfLog.DEBUG, this, file + " " + count + "/" + maxParts + " blocks of " + blockSize + " at " + position
				+ " (" + bytes + ") in " + (System.currentTimeMillis() - startTime) + " ms");
	}
}
