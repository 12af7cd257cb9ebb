/*
 * Stops the server and ends the JVM: it waits 500 ms, prints a line, calls ServerLauncher.stop,
 * waits 5000 ms plus the configured extra delay, then exits with status 0. For example, a delay of
 * 2000 gives 7.5 s of sleeping in total, plus the time stop takes.
 */
package com.velronia.sradef.build;

import com.velronia.sradef.ServerLauncher;

import unnamed.StringDecoder;

class ShutdownTask implements Runnable {
	final ShutdownManager manager;
	private final int delayMillis;

	ShutdownTask(ShutdownManager manager, int strDelay) {
		this.manager = manager;
		this.delayMillis = strDelay;
	}

	public void run() {
		try {
			// An interruption only shortens the sleep; the shutdown sequence continues.
			Thread.sleep(500);
		} catch (InterruptedException e) {}
		
		System.out.println(StringDecoder.decode(""));

		//  Stop the server
		ServerLauncher.getInstance().stop();
		
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {}
		
		// Zero or negative values skip the extra wait.
		if(this.delayMillis > 0) {
			try {
				Thread.sleep(delayMillis);
			} catch (InterruptedException e) {}
		}
		
		System.exit(0);

	}
}
