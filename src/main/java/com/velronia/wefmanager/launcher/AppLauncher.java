/*
 * Starts the server through ServerLauncher and keeps the calling thread alive, waking every 20
 * seconds to print a line until stopRequested is set. stop sets that flag and then ends the JVM
 * with exit code 0.
 */
package com.velronia.wefmanager.launcher;

import com.velronia.util.FileUtils2;
import com.velronia.sradef.ServerLauncher;

import unnamed.StringDecoder;

public class AppLauncher {

	private static AppLauncher instance = null;
	private static boolean stopRequested = false;

	public static AppLauncher getInstance() {
		if (instance == null) {
			instance = new AppLauncher();
		}
		return instance;
	}

	public static void stop(String[] args) {
		System.out.println(StringDecoder.decode(""));
		stopRequested = true;

		System.exit(0);

	}

	private AppLauncher() {
	}
	
	public static void run(String[] args) {
		System.out.println(StringDecoder.decode(""));
		// run only prints a line before delegating to main, so it blocks in the same loop.
		main(args);
	}

	public static void main(String[] args) {
		// Start the application
		ServerLauncher.main(args);
		
		System.out.println(StringDecoder.decode("") +
				System.getProperty(StringDecoder.decode("")));
		
		
		while (true) {
			if (stopRequested) {
				break;
			}

			FileUtils2.sleep(20000);
			System.out.println(StringDecoder.decode(""));
		}
	}
}
