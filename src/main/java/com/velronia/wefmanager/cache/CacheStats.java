/*
 * Exposes the run's figures through getters only: the start and end times, a count and a total
 * each for processed and failed items, and the run's log file.
 */
package com.velronia.wefmanager.cache;

import java.io.File;

/**
 * The figures of one run over the stored files, as ReportMailer reports them.
 */
public class CacheStats {

	private long startTime;
	private long endTime;
	private int processedCount;
	/**
	 * Totals are long while counts are int, so a total can go past the int range.
	 */
	private long processedTotal;
	private int failedCount;
	private long failedTotal;
	private File logFile;

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public int getProcessedCount() {
		return processedCount;
	}

	public long getProcessedTotal() {
		return processedTotal;
	}

	public int getFailedCount() {
		return failedCount;
	}

	public long getFailedTotal() {
		return failedTotal;
	}

	public File getLogFile() {
		return logFile;
	}
}
