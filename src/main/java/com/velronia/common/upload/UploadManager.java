package com.velronia.common.upload;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The uploads of the sessions (quick share and the file manager's transfers), one state per session id.
 */
public class UploadManager {

	private static final UploadManager instance = new UploadManager();

	private final Map<String, UploadState> states = new ConcurrentHashMap<String, UploadState>();

	public static UploadManager getInstance() {
		return instance;
	}

	/** The session's upload, or null when it has none. */
	public UploadState getState(String sessionId) {
		return states.get(sessionId);
	}

	private UploadState state(String sessionId) {
		// Created on demand, so a message or path for a session that has no upload still sticks.
		return states.computeIfAbsent(sessionId, k -> new UploadState());
	}

	/** Starts the session's upload of the named files under a title. */
	public void submitFiles(String sessionId, List<String> files, String title) {
		// Replaces any earlier state of the session, dropping its message and path.
		UploadState s = new UploadState();
		s.getFiles().addAll(files);
		s.setTitle(title);
		if (!files.isEmpty()) {
			// The first file gives the shown name; an empty list leaves the name empty.
			s.setFileName(files.get(0));
		}
		states.put(sessionId, s);
	}

	public void sendMessage(String sessionId, String message) {
		state(sessionId).setMessage(message);
	}

	/** Records the folder the session's upload goes to. */
	public void setPath(String sessionId, String path) {
		state(sessionId).setFilePath(path);
	}
}
