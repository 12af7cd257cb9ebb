/*
 * Scheduled task that removes expired directories from the storage folder with index 1. Each
 * directory's name is parsed as a timestamp, and a directory is deleted only when that time has
 * already passed. The single instance registers itself with TaskScheduler when first built, so
 * getInstance must be called once before any cleanup runs. A run requested while the server is
 * stopping does nothing.
 */
package com.velronia.wefmanager.attachments;

import com.velronia.errors.CodedException;
import com.velronia.license.log.PerfLog;
import com.velronia.tasks.Task;
import com.velronia.tasks.TaskScheduler;
import com.velronia.util.FileUtils2;
import com.velronia.wefmanager.cache.StoragePaths;

import java.io.File;

import unnamed.StringDecoder;

/**
 * Scheduled task that removes expired directories from a storage folder.
 */
public class TempDirCleaner implements Task {
	
	// Singleton
	private static TempDirCleaner instance = null;

	/**
	 * The first call constructs the instance, and the constructor also adds it to the scheduler.
	 */
	public static TempDirCleaner getInstance() {
		if (instance == null) {
			instance = new TempDirCleaner();
		}
		return instance;
	}
	
	/**
	 * Singleton
	 */
	private TempDirCleaner() {
		TaskScheduler.getInstance().addTask(this);
	}

	@Override
	public String getName3() {
		return StringDecoder.decode("");
	}

	@Override
	public void execute(boolean serverIsStopping ) {
		if ( serverIsStopping ) {
			return;
		}
		deleteExpiredDirectories();
	}

	/**
	 * Removes the directories whose names parse to a timestamp that has already passed.
	 */
	private void deleteExpiredDirectories() {
		// listFiles returns null when the path is not a readable directory, so the next check ends
		// the run instead of failing in the loop.
		File[] files = new File( StoragePaths.getInstance().getDirectoryPath(1)).listFiles();
		if ( files == null ) {
			return;
		}
		
		for (int i = 0; i < files.length; i++) {
			try {
				long timestamp = FileUtils2.timestampFromName( files[i].getName() );
				// The isDirectory test leaves plain files in place even when their names parse to
				// a past time.
				if ( timestamp < System.currentTimeMillis() && files[i].isDirectory() ) {
					FileUtils2.deleteRecursively( files[i]);
				}
			} catch ( NumberFormatException | CodedException e ) {
				// A name that fails to parse is logged with its full path and skipped, so one bad
				// entry does not stop the rest of the loop.
				PerfLog.log3(PerfLog.WARN, this,  StringDecoder.decode("") + files[i].getAbsolutePath());
			}
		}
	}
}
