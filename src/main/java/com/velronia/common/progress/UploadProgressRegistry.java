/*
 * A process-wide map from session id to that session's UploadProgress, backed by a
 * ConcurrentHashMap shared by every caller.
 */
package com.velronia.common.progress;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The uploads in progress, one per session.
 */
public class UploadProgressRegistry {

	private static final UploadProgressRegistry instance = new UploadProgressRegistry();

	private final Map<String, UploadProgress> uploads = new ConcurrentHashMap<String, UploadProgress>();

	public static UploadProgressRegistry getInstance() {
		return instance;
	}

	public void register(UploadProgress progress) {
		// A second registration for the same session replaces the first; a null session id throws,
		// since ConcurrentHashMap rejects null keys.
		uploads.put(progress.getSessionId(), progress);
	}

	/** Marks the session's upload as finished. */
	public void complete(String sessionId) {
		UploadProgress progress = uploads.get(sessionId);
		// An unknown or already cleared session is ignored.
		if (progress != null) {
			progress.setFinished(true);
		}
	}

	public void clear(String sessionId) {
		uploads.remove(sessionId);
	}

}
