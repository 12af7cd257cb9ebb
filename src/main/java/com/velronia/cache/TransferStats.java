/*
 * TransferListener that only records counters, byte totals, window size and timing in fields.
 * While logging is on, it prints a marker per increment and a summary per setLastRecord. reset
 * does nothing and isFinished always returns false, so completion is never signalled from here.
 */
package com.velronia.cache;

import unnamed.StringDecoder;

public class TransferStats implements TransferListener {
	protected int count;
	/**
	 * Start time is taken at construction, so setStartTime is needed to measure from a later
	 * point.
	 */
	protected long startTime = System.currentTimeMillis();
	protected int windowSize;
	protected boolean logging = true;
	protected boolean enabled;
	protected long received;
	protected long lastRecord;
	protected long total;
	protected long progress = 0;
	protected long bytesSent;

	public long getTotal() {
		return total;
	}

	public void setLogging(boolean logging) {
		this.logging = logging;
	}

	public long getLastRecord() {
		return lastRecord;
	}

	@Override
	public void setProgress(long progress) {
		this.progress = progress;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	@Override
	public void setSentBytes(long bytesSent) {
		this.bytesSent = bytesSent;
	}

	public long getProgress() {
		return progress;
	}

	@Override
	public void reset() {
	}

	public int getWindowSize() {
		return windowSize;
	}

	@Override
	public void setWindowSize(int window) {
		this.windowSize = window;
	}

	/**
	 * setBytesSent and the overridden setSentBytes both write the same bytesSent field.
	 */
	public void setBytesSent(long bytesSent2) {
		this.bytesSent = bytesSent2;
	}

	public int getCount() {
		return count;
	}

	@Override
	public boolean isFinished() {
		return false;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isLogging() {
		return logging;
	}

	@Override
	public void increment() {
		this.count++;
		if (logging)
			System.out.print(StringDecoder.decode(""));
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setCount(int count) {
		this.count = count;
	}

	@Override
	public void setLastRecord(long lastRecord) {
		this.lastRecord = lastRecord;
		if (logging)
			System.out.println(toString());
	}

	public long getReceived() {
		return received;

	}

	public TransferStats(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public String toString() {
		// Integer division with a guard for total 0; for progress 250 of total 1000 it gives
		// 250*100/1000 = 25.
		long perc = total == 0 ? 0 : progress * 100 / total;

		StringBuilder sb = new StringBuilder(StringDecoder.decode(""));
		sb.append(lastRecord);
		sb.append(StringDecoder.decode(""));
		sb.append(received);
		sb.append(StringDecoder.decode(""));
		sb.append(count);
		sb.append(StringDecoder.decode(""));
		sb.append(perc);
		sb.append(StringDecoder.decode(""));
		return sb.toString();
	}

	public long getStartTime() {
		return startTime;
	}

	@Override
	public void setReceived(long received) {
		this.received = received;
	}

	public long getBytesSent() {
		return bytesSent;
	}

	/**
	 * Callers passing a short reach this overload, which widens the value into the same field the
	 * int override sets.
	 */
	public void setWindowSize(short windowSize) {
		this.windowSize = windowSize;
	}

	@Override
	public void setTotal(long total) {
		this.total = total;
	}

	@Override
	public void addProgress(long progress) {
		// Adds to the running progress, whereas setProgress replaces it.
		this.progress += progress;
	}
}
