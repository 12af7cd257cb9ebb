package com.velronia.common.upload;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks the files that the uploads of each session have received: per file, whether it
 * is complete or which error stopped it.
 */
public class UploadTracker {

	public static final String COMPLETE = "complete";

	private static final UploadTracker instance = new UploadTracker();

	/** session id -> (file name -> COMPLETE or error text) */
	private final Map<String, Map<String, String>> sessions = new ConcurrentHashMap<String, Map<String, String>>();
	/** session ids whose upload has ended */
	private final Map<String, Long> flushed = new ConcurrentHashMap<String, Long>();

	public static UploadTracker getInstance() {
		return instance;
	}

	public void startSession(String sessionId) {
		// Starting a session drops its earlier file states and its ended mark.
		sessions.put(sessionId, new LinkedHashMap<String, String>());
		flushed.remove(sessionId);
	}

	/**
	 * Synchronized because the per-session maps are LinkedHashMaps, which keep the order files
	 * arrived in.
	 */
	public synchronized void setError(String sessionId, String fileName, String error) {
		// A later call for the same file replaces its earlier state.
		files(sessionId).put(fileName, error);
	}

	public synchronized void markComplete(String sessionId, String fileName) {
		files(sessionId).put(fileName, COMPLETE);
	}

	/**
	 * The name to show for an uploaded file: without the client's folders when asked.
	 */
	public String getFauxFilename(String sessionId, String fileName, boolean stripPath) {
		if (!stripPath) {
			return fileName;
		}
		// Cut after the last / or \; with neither the index is -1 + 1 = 0 and the name stays
		// whole, and "C:\a\b.txt" gives "b.txt".
		return fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
	}

	/** Ends the upload of the session; its file states stay readable. */
	public void flush(String sessionId) {
		// Only records the end time; the file states are not removed.
		flushed.put(sessionId, System.currentTimeMillis());
	}

	private synchronized Map<String, String> files(String sessionId) {
		Map<String, String> m = sessions.get(sessionId);
		if (m == null) {
			m = new LinkedHashMap<String, String>();
			sessions.put(sessionId, m);
		}
		return m;
	}
}
