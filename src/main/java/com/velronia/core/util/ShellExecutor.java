package com.velronia.core.util;

import java.io.File;

import com.velronia.util.OperatingSystem;
import com.velronia.util.ProcessRunner;

/**
 * Runs commands and scripts through the system's command shell.
 */
public class ShellExecutor {

	private static final ShellExecutor instance = new ShellExecutor();

	public static ShellExecutor getInstance() {
		return instance;
	}

	private String[] shell() {
		return OperatingSystem.isWindows() ? new String[] { "cmd.exe", "/c" } : new String[] { "/bin/sh", "-c" };
	}

	/** @return true when the shell can be started */
	public boolean isAvailable() {
		return OperatingSystem.isWindows() || new File(shell()[0]).canExecute();
	}

	/**
	 * @param viaShell true to hand the command line to the shell, false to start it directly
	 * @return the command's exit code, -1 when it could not be started
	 */
	public int execute(String command, StringBuffer out, StringBuffer err, boolean viaShell) {
		ProcessRunner runner = new ProcessRunner();
		if (!viaShell) {
			return runner.execute(command, out, err);
		}
		String[] shell = shell();
		return runner.execute(new String[] { shell[0], shell[1], command }, out, err);
	}
}
