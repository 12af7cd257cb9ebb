/*
 * Accumulates byte counts and timings for a transfer so that the progress dialog can show size,
 * percent, rate and time left. Callers mark each file with startFile and report progress through
 * addBytes. The getters then work out percent, speed and remaining time on demand from these
 * counters and the current clock.
 */
package com.velronia.wefmanager.gui;

import com.velronia.util.FileUtils2;

import unnamed.StringDecoder;

public class TransferStats {
	private String currentName;

	private int fileIndex;

	private long fileSize;

	/**
	 * Reset by each startFile, while statsStart keeps the creation time for the whole transfer.
	 */
	private long fileStartTime = System.currentTimeMillis();

	private long statsStart = System.currentTimeMillis();

	private long recentBytes = 0;

	private long startBytes;

	private int state;

	private long bytesTransferred = 0;

	private long totalBytes;

	public long getTotalBytes() {
		return totalBytes;
	}

	public void setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
	}

	/**
	 * Milliseconds elapsed since the current "stats" object was created (and therefore the stats started)
	 */
	public long getIntervalMillis() {
		return System.currentTimeMillis() - statsStart;
	}

	public int getPercent() {
		// For example, 250 of 1000 bytes gives 25; a total of zero or less gives 0.
		if (totalBytes > 0) {
			return (int) (bytesTransferred * 100.0 / totalBytes);
		}
		else {
			return 0;
		}
	}

	public long getElapsed() {
		return System.currentTimeMillis() - fileStartTime;
	}

	public String getSpeedText() {
		long now = getIntervalMillis();
		// Bytes since startBytes, times 1000, over the milliseconds since the stats began gives
		// bytes per second: 500000 bytes over 2000 ms is 250000.
		double bps = (bytesTransferred - startBytes) * 1000.0 / now;
		return FileUtils2.formatByteRate((long) bps) + StringDecoder.decode("");
	}

	public void setStartBytes(long startBytes) {
		this.startBytes = startBytes;
	}

	public String getCurrentName() {
		return currentName;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void startFile(int fileIndex, String currentName, long fileSize) {
		this.fileIndex = fileIndex;
		this.currentName = currentName;
		this.fileSize = fileSize;
		this.fileStartTime = System.currentTimeMillis();
		this.recentBytes = 0;
		this.startBytes = 0;
	}

	public int getState() {
		return state;
	}

	public long getRemainingMillis() {
		if (bytesTransferred == 0) {
			return 0;
		}

		long now = getIntervalMillis();

		// Projects the total time from the rate so far, then subtracts the time already spent:
		// after 10000 ms with 250 of 1000 bytes, 10000 * 1000 / 250 = 40000, so 30000 ms remain.
		long leftMillis = (long) (now * totalBytes * 1.0 / (bytesTransferred - startBytes));

		return leftMillis - now;
	}

	public long getBytesTransferred() {
		return bytesTransferred;
	}

	public long getRecentBytes() {
		return recentBytes;
	}

	public long getFileSize() {
		return fileSize;
	}

	public int getFileIndex() {
		return fileIndex;
	}

	public void addBytes(long n) {
		// recentBytes counts only the current file, because startFile resets it, while
		// bytesTransferred keeps growing across files.
		recentBytes += n;
		bytesTransferred += n;
	}
}
