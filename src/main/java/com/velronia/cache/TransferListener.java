/*
 * Methods a transfer calls to report byte counts, totals, window size, last record and completion.
 */
package com.velronia.cache;

/**
 * Receives the progress of a transfer.
 */
public interface TransferListener {

	void setProgress(long progress);

	void addProgress(long progress);

	void setSentBytes(long bytesSent);

	void setReceived(long received);

	void setTotal(long total);

	void setWindowSize(int window);

	void setLastRecord(long lastRecord);

	void increment();

	void reset();

	boolean isFinished();
}
