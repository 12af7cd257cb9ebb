package com.velronia.fileops;

import com.velronia.license.log.PerfLog;
import com.velronia.util.OperatingSystem;
import com.velronia.util.ProcessRunner;

import java.io.File;

/**
 * Some common code that makes use of PerfLog.
 */
public class FileOpsBase {
	/**
	 * Tries to find the absolute root of this file by walking up the parent
	 * chain. When a non-null parent File is found, we call the method
	 * recursively. Returns null if the recursion goes deeper than 512 levels.
	 * 
	 * @param f
	 *            Input file
	 * @param count
	 *            Recursion level
	 * @return Root directory, or null if the depth limit was exceeded
	 */
	private File findRootDir(File f, int count) {
		if (count > 512) {
			PerfLog.log3(PerfLog.ERROR, this, "" + f.getAbsolutePath() + "");
			return null;
		}

		File parent = f.getParentFile();
		return (parent == null ? f : findRootDir(parent, ++count));

	}

	/**
	 * Releases this file or directory by running an external command. Does
	 * nothing on Windows.
	 * 
	 * @param f
	 *            The file to be released
	 */
	public void release(File f) {
		// Is this windows?
		if (OperatingSystem.isWindows()) {
			return;
		}

		ProcessRunner runner = new ProcessRunner();
		StringBuffer errOut = new StringBuffer();
		StringBuffer stdOut = new StringBuffer();
		String[] args = new String[] { "", "", f.getAbsolutePath() };
		int exitStatus = runner.run(args, errOut, stdOut, 10000);
		if (exitStatus == 0) {
			PerfLog.log3(PerfLog.INFO, this, "" + f.getAbsolutePath());
		} else {
			PerfLog.log3(PerfLog.WARN, this, "" + f.getAbsolutePath() + "" + errOut.toString()
					+ "" + stdOut.toString());
		}
	}

	/**
	 * Tries to find the absolute root of this file
	 * 
	 * @param f
	 *            Input file
	 * @return Root directory
	 */
	public File resolveFile(File f) {
		return findRootDir(f, 1);
	}
}
