package com.velronia.wefmanager.cache;

import com.velronia.license.log.PerfLog;

import java.io.File;

/**
 * Deletes a folder's contents, and the folder itself unless asked to keep it.
 */
public class DirectoryRemover {

	private final boolean logFailures;

	public DirectoryRemover(boolean logFailures) {
		this.logFailures = logFailures;
	}

	/**
	 * @param keepRoot delete only what is inside the folder
	 * @return true when everything was deleted
	 */
	public boolean remove(File dir, boolean keepRoot) {
		boolean ok = true;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				// Goes on after a failure, so as much as possible is deleted.
				ok &= f.isDirectory() ? remove(f, false) : delete(f);
			}
		}
		// delete(dir) comes before "&& ok", so the folder is tried even after a failure inside it.
		return keepRoot ? ok : delete(dir) && ok;
	}

	private boolean delete(File f) {
		// A file that is already gone counts as deleted.
		if (f.delete() || !f.exists()) {
			return true;
		}
		if (logFailures) {
			PerfLog.log3(PerfLog.WARN, this, f.getAbsolutePath());
		}
		return false;
	}
}
