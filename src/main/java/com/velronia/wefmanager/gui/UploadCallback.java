package com.velronia.wefmanager.gui;

import com.velronia.codec.ProgressListener;
import com.velronia.wefmanager.cli.CancelableTask;

/**
 * Follows an upload through the transfer client: counts the bytes sent into the stats, and tells the client
 * whether to go on (the listener may stop it, the task may have been cancelled).
 */
public class UploadCallback
{
	private final boolean resume;
	private final ProgressListener listener;
	private final CancelableTask task;
	private final TransferStats stats;

	public UploadCallback(boolean resume, ProgressListener listener, CancelableTask task, TransferStats stats)
	{
		this.resume = resume;
		this.listener = listener;
		this.task = task;
		this.stats = stats;
	}

	/** Called after each chunk; returns false when the upload is to stop. */
	public boolean onProgress(long total, long sent, int chunk)
	{
		// The chunk is counted before the stop checks, so the stats include it even when the
		// upload stops here.
		if (stats != null) { stats.addBytes(chunk); }
		if (task != null && task.isCancelled()) { return false; }
		// A cancelled task stops the upload whatever the listener says; with no listener the
		// upload goes on.
		return listener == null || listener.shouldContinue(total, sent, chunk);
	}
}
