/*
 * Single shared object that records when it was first created and ends the process in one of two
 * ways. restartWithMessage sets BuildLauncher flags and a message, then starts a ShutdownTask
 * thread that stops the server before exiting. exitWithMessage sets the flags and message and
 * exits on a new thread without stopping the server.
 */
package com.velronia.sradef.build;

import com.velronia.sradef.config.SettingsStore;

import unnamed.StringDecoder;

public class ShutdownManager {
	private static ShutdownManager instance = null;
	
	/**
	 * Set when getInstance first creates the instance.
	 */
	private long startTime = System.currentTimeMillis();

	private ShutdownManager() {
	}

	public long getStartTime() {
		return startTime;
	}

	public static ShutdownManager getInstance() {
		if(instance == null){
			instance = new ShutdownManager();
		}
		return instance;
	}

	public void restartWithMessage(String info) {

		// Extra wait in milliseconds read from settings, 0 when unset; ShutdownTask adds it after
		// its fixed waits.
		int extraDelay = SettingsStore.getInstance().getInt(StringDecoder.decode(""), 0);
		
		final ShutdownManager manager = this;
		
		ShutdownTask task = new ShutdownTask(manager, extraDelay);
		
		// The flags are set before the task thread starts.
		BuildLauncher.pending = true;
		BuildLauncher.debugEnabled = true;

		try {
			BuildLauncher.logPrefix = info;
		} catch (Exception e) {
		}

		// Returns at once; the stop and exit happen on the new thread.
		new Thread(task).start();
	}

	/**
	 * Unlike restartWithMessage, this does not set pending, does not stop the server and adds no
	 * delay.
	 */
	public void exitWithMessage(String info) {
		
		Runnable task = new Runnable() {

			public void run() {
				
				System.exit(0);
				
			}
			
		};
		
		BuildLauncher.debugEnabled = true;
		BuildLauncher.logPrefix = info;

		new Thread(task).start();

	}

}
