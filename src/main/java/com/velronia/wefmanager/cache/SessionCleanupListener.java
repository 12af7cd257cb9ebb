/*
 * Deletes a session's work files when the servlet container destroys that session. The single
 * instance is built lazily by getInstance, and its private constructor registers it with
 * SessionListenerRegistry. sessionDestroyed then scans the ArchiveBuilder work directory and
 * removes every file whose name starts with the session id.
 */
package com.velronia.wefmanager.cache;

import com.velronia.sradef.build.SessionListenerRegistry;
import com.velronia.wefmanager.archive.ArchiveBuilder;

import java.io.File;
import java.io.FilenameFilter;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class SessionCleanupListener implements HttpSessionListener {

	private static SessionCleanupListener instance = null;

	@Override
	public void sessionCreated(HttpSessionEvent arg0) {
		// Do nothing
	}

	private SessionCleanupListener() {
		// Registration runs inside the constructor, which getInstance calls only while instance is
		// still null.
		SessionListenerRegistry.getInstance().addListener(this);
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent session) {
		deleteSessionFiles(session);
	}

	public static SessionCleanupListener getInstance() {
		if (instance == null) {
			instance = new SessionCleanupListener();
		}
		return instance;
	}

	private void deleteSessionFiles(final HttpSessionEvent session) {
		final String currentSessionId = session.getSession().getId();

		File work_directory = new File(ArchiveBuilder.WORK_DIR);
		// A missing work directory, or a plain file at that path, leaves nothing to clean, so the
		// method returns early.
		if (work_directory.exists() == false || work_directory.isDirectory() == false) {
			return;
		}
		// Get the list of all files that are associated with the current
		// session
		File[] filesToDelete = work_directory.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				if (name == null) {
					return false;
				}

				// This is a prefix match: for session id abc, both abc.zip and abc_tmp are
				// selected, so every file of that session goes.
				if (name.startsWith(currentSessionId)) {
					return true;
				}
				return false;
			}
		});

		// Delete all the files
		if (filesToDelete == null) {
			// ---- No file to delete, return now
			return;
		}

		for (int i = 0; i < filesToDelete.length; i++) {
			// The boolean result of delete is ignored, so a file that cannot be removed stays and
			// the loop moves on to the next one.
			filesToDelete[i].delete();
		}

	}

}
