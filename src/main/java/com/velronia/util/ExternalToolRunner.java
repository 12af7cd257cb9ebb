/*
 * Runs an external executable on a file and writes its output to a file next to the source, named
 * by appending a suffix. The constructor looks for the tool only on Windows. It checks two
 * environment-variable directories first and then a system property. On other systems toolFile
 * stays null, so runTool throws. processFile calls runTool, which calls ProcessRunner.execute and
 * returns the captured standard output.
 */
package com.velronia.util;

import unnamed.StringDecoder;
import com.velronia.errors.CodedException;
import com.velronia.license.log.PerfLog;

import java.io.File;

public class ExternalToolRunner
{
	File toolFile = null;

	public static final String EMPTY = "";

	public File processFile(File srcFile, boolean deleteSrc) throws CodedException {
			
		File outFile = new File(srcFile.getParentFile(), srcFile.getName() + StringDecoder.decode("")); 
		String capturedStdOutput = runTool(srcFile, outFile);
		// The source is removed only after runTool returns; if runTool throws, the source stays.
		if (deleteSrc) srcFile.delete();
		PerfLog.log3(PerfLog.DEBUG, EMPTY, capturedStdOutput);
		return outFile;
	}

	void locateTool() {
		File exe;		
		// If the variable is unset, getenv returns null and the File resolves the name alone
		// against the working directory.
		exe = new File(System.getenv(StringDecoder.decode("")), StringDecoder.decode(""));
		if (!exe.exists()) {
			exe = new File(System.getenv(StringDecoder.decode("")), StringDecoder.decode(""));
		}

		if (exe.exists()) 
			toolFile = exe;
		else {
			// The property is read only when neither environment location holds the tool.
			String toolLocation = System.getProperty(StringDecoder.decode(""));
			if (toolLocation != null && new File(toolLocation).exists()) {
				toolFile = new File(toolLocation);
			}
		} 
	}

	/**
	 * Runs the tool on the input file
	 * @param inputFile the input file
	 * @param outputFile the file to be generated
	 * @return output from STDOUT
	 * @throws CodedException
	 */
	public String runTool(File inputFile, File outputFile) throws CodedException
	{
		if (!isToolAvailable()) throw new CodedException(StringDecoder.decode(""));

		// A stale output file is removed first, so an old result can't be mistaken for a new one.
		if (outputFile.exists()) outputFile.delete();

		ProcessRunner runner = new ProcessRunner();
		String args[] = null;
		args = new String[] {
			toolFile.getAbsolutePath()
			, StringDecoder.decode("")  
			, outputFile.getAbsolutePath()
			, inputFile.getAbsolutePath()
		};
		StringBuffer stdo = new StringBuffer();
		StringBuffer stde = new StringBuffer();

		int exitcode = runner.execute(args, stdo, stde, 0);
		if (exitcode == 0) return stdo.toString();

		// A nonzero exit is logged with both streams. Exit 1, or any negative code, still returns
		// stdout, while 2 and above throw (e.g. 3 throws with its description).
		PerfLog.log3(PerfLog.WARN, this, 
				StringDecoder.decode("") + exitcode + StringDecoder.decode("") + stdo.toString() + StringDecoder.decode("") + stde.toString()); 
		if (exitcode > 1) {
			throw new CodedException(StringDecoder.decode("") + exitcode + StringDecoder.decode("") + describeExitCode(exitcode));
		}

		return stdo.toString();
	}
	
	public ExternalToolRunner() {
		if (OperatingSystem.isWindows()) locateTool();
	}

	public boolean isToolAvailable() {
		return toolFile != null && toolFile.exists();
	}

	/**
	 * Covers codes 1 to 11 and 255; any other code gives EMPTY.
	 */
	public String describeExitCode(int exitcode) {
		if (exitcode == 1) return StringDecoder.decode("");
		if (exitcode == 2) return StringDecoder.decode("");
		if (exitcode == 3) return StringDecoder.decode("");
		if (exitcode == 4) return StringDecoder.decode("");
		if (exitcode == 5) return StringDecoder.decode(""); 
		if (exitcode == 6) return StringDecoder.decode(""); 
		if (exitcode == 7) return StringDecoder.decode("");
		if (exitcode == 8) return StringDecoder.decode("");
		if (exitcode == 9) return StringDecoder.decode("");
		if (exitcode == 10) return StringDecoder.decode(""); 
		if (exitcode == 11) return StringDecoder.decode(""); 
		if (exitcode == 255) return StringDecoder.decode(""); 
		return EMPTY;
	}
}
