/*
 * Builds an argument list for an external program and runs it through ProcessRunner, logging the
 * command and its captured output. Subclasses supply the paths, names, options and formatting
 * pieces through abstract methods, and writeContent joins them with a separator in a fixed order.
 * execute runs prepare first, then builds the full content, splits it back into arguments with
 * ArgumentTokenizer and runs them; run does the same with only the source path and executable
 * name. generateOutput builds the same text without running anything.
 */
package com.velronia.util;

import com.velronia.errors.CodedException;
import com.velronia.license.log.PerfLog;
import unnamed.LocSpag;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Enumeration;
import java.util.Properties;

public abstract class ToolBase {
	public ToolBase() {
	}
	
	protected abstract String getSourcePath();

	protected abstract String getExecutableName();

	protected abstract String getVersion();

	protected abstract String getOutputName();

	protected abstract String getOptions();

	protected abstract String getHeader();

	/**
	 * Process-style result codes: CodedException codes above zero are returned as they are, so
	 * requireSourceFile's EXIT_FILE_NOT_FOUND surfaces as 1.
	 */
	public static final int EXIT_FAILURE = 2;
	public static final int EXIT_FILE_NOT_FOUND = 1;

	/**
	 * Runs a fixed three-part command whose second part depends on open and whose third is the
	 * executable name.
	 */
	public void runTool(boolean open) {
		String[] cmd = new String[3];

		cmd[0] = LocSpag.decode("");
		cmd[1] = open ? LocSpag.decode("") : LocSpag.decode("");
		cmd[2] = getExecutableName();

		ProcessRunner pr = new ProcessRunner();
		ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
		// The same buffer is passed for both stream arguments, so everything captured lands in one
		// block of logged text.
		pr.run(cmd, baos, baos, null);

		PerfLog.log3(PerfLog.INFO, "", LocSpag.decode("")
				+ cmd[1] + "\r\n"
				+ baos.toString());
	}

	protected static final String EMPTY = "";

	/**
	 * Logs the joined command before running it, so the command is recorded even if the run fails,
	 * then logs whatever output was captured.
	 */
	protected void executeWith(String[] cmd) {
		PerfLog.log3(PerfLog.INFO, EMPTY, LocSpag.decode("") 
				+ FileUtils2.join(cmd, LocSpag.decode("")));

		ProcessRunner pr = new ProcessRunner();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		pr.run(cmd, baos, baos, null);

		PerfLog.log3(PerfLog.INFO, EMPTY, LocSpag.decode("") 
				+ baos.toString());
	}

	/**
	 * An existing file yields a prefixed absolute path; otherwise an info message is logged and
	 * EMPTY is returned, so the last piece of writeContent is blank.
	 */
	protected String resolveDefaultFile() {
		File f = new File(LocSpag.decode(""));
		if (f.exists()) {
			return LocSpag.decode("") + f.getAbsolutePath();
		}
		PerfLog.log3(PerfLog.INFO, EMPTY, LocSpag.decode(""));

		return EMPTY;
	}

	protected abstract void prepare();

	protected abstract String getSuffix() throws CodedException;

	/**
	 * Both builders call requireSourceFile first, so a missing source file is logged and an empty
	 * string comes back; a later CodedException, such as one from getSuffix, returns whatever was
	 * appended before it.
	 */
	public String generateOutput(boolean full) {
		StringBuffer buffer = new StringBuffer();
		String sep = LocSpag.decode("");
		try {
			if (full) {
				writeContent(buffer, sep);
			} else {
				appendSourcePath(buffer, sep);
			}
		} catch (CodedException e) {
			PerfLog.log3(PerfLog.ERROR, this, LocSpag.decode("") + e.getMessage());
		}
		return buffer.toString();
	}

	public int execute(boolean open) {
		try {
			// prepare runs before writeContent, so any state it sets is in place when the abstract
			// getters are read.
			prepare();

			StringBuffer contentBuffer = new StringBuffer();
			String sep = LocSpag.decode("");
			writeContent(contentBuffer, sep);

			// Splitting on the same sep that writeContent used turns each appended piece back into
			// its own argument.
			ArgumentTokenizer tok = new ArgumentTokenizer(contentBuffer.toString(), sep);
			String[] cmd = tok.tokenize();
			executeWith(cmd);

			if (open) {
				runTool(true);
			}
		}
		catch (CodedException e) {
			PerfLog.log3(PerfLog.ERROR, this, e.getMessage());
			// Codes of zero or below fall through to the final return; any other Throwable maps to
			// EXIT_INTERNAL_ERROR.
			if (e.getErrorCode() > 0) {
				return e.getErrorCode();
			}
		}
		catch (Throwable t) {
			PerfLog.log3(PerfLog.ERROR, this, t.getMessage());
			return EXIT_INTERNAL_ERROR;
		}
		
		return EXIT_FAILURE;
	}

	/**
	 * A shorter version of execute: no prepare call and no runTool, and only the source path and
	 * executable name are passed.
	 */
	public int run() {
		StringBuffer contentBuffer = new StringBuffer();
		String sep = LocSpag.decode("");
		try {
			appendSourcePath(contentBuffer, sep);

			ArgumentTokenizer tok = new ArgumentTokenizer(contentBuffer.toString(), sep);
			String[] cmd = tok.tokenize();
			executeWith(cmd);
		}
		catch (CodedException e) {
			PerfLog.log3(PerfLog.ERROR, this, e.getMessage());
			if (e.getErrorCode() > 0) {
				return e.getErrorCode();
			}
		}
		catch (Throwable t) {
			PerfLog.log3(PerfLog.ERROR, this, t.getMessage());
			return EXIT_INTERNAL_ERROR;
		}
		return EXIT_FAILURE;
	}

	public static final int EXIT_INTERNAL_ERROR = 4;
	public static final int EXIT_SETUP_ERROR = 3;

	protected abstract String formatEntry(String reference);

	/** Wraps the value when it contains a space. */
	protected String quoteIfNeeded(String val) {
		if (val == null) {
			return "";
		}
		// 32 is the space character; tabs and other whitespace leave the value unchanged.
		if (val.indexOf(32) == -1) {
			return val;
		}
		return new StringBuilder("").append(val).append("").toString();
	}

	protected String formatProperties(String delimiter, Properties props) {
		StringBuffer sb = new StringBuffer();
		// Properties.keys follows Hashtable order, so the order of the appended entries is not
		// defined.
		Enumeration<Object>keys = props.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement().toString();
			if (!key.startsWith(LocSpag.decode(""))) {
				continue;
			}

			String val = props.getProperty(key);
			if (sb.length() == 0) {
				sb.append(delimiter).append(LocSpag.decode("")).append(val);
			} else {
				sb.append(delimiter).append(LocSpag.decode("")).append(val);
			}
		}
		return sb.toString();
	}

	/**
	 * Two candidate paths are tried in order and the first existing one wins; if neither exists, a
	 * warning is logged and a fixed fallback string is returned.
	 */
	protected String findConfigFile() {
		File find = new File(LocSpag.decode(""));
		if (find.exists()) {
			return find.getAbsolutePath();
		}
		find = new File(LocSpag.decode(""));
		if (find.exists()) {
			return find.getAbsolutePath();
		}
		PerfLog.log3(PerfLog.WARN, this,
				LocSpag.decode(""));
		return LocSpag.decode("");
	}

	protected String getDefaultPrefix() {
		return LocSpag.decode("");
	}

	protected String getDefaultValue() {
		return LocSpag.decode("");
	}

	protected String getTrailer() {
		return LocSpag.decode("");
	}

	protected String wrapValue(String val) {
		return LocSpag.decode("") + val;
	}

	/**
	 * Each piece is followed by sep except the last, and the order fixes each argument's position
	 * after tokenizing; the source file is checked twice and getOutputName is read three times.
	 */
	protected void writeContent(StringBuffer buffer, String sep) throws CodedException {
		buffer.append(requireSourceFile()).append(sep);
		buffer.append(LocSpag.decode("")).append(getExecutableName()).append(sep);
		buffer.append(wrapValue(getOptions())).append(sep);
		buffer.append(LocSpag.decode("")).append(requireSourceFile()).append("").append(sep);
		buffer.append(LocSpag.decode("")).append(findConfigFile()).append(sep);
		buffer.append(LocSpag.decode("")).append(sep);
		buffer.append(LocSpag.decode("")).append(sep);
		buffer.append(LocSpag.decode("")).append(sep);
		buffer.append(LocSpag.decode("")).append(getHeader()).append(sep);
		buffer.append(LocSpag.decode("")).append(getVersion()).append(sep);
		buffer.append(LocSpag.decode("")).append(sep);
		buffer.append(LocSpag.decode("")).append(sep);
		buffer.append(LocSpag.decode("")).append(getSuffix()).append("").append(sep);
		buffer.append(LocSpag.decode("")).append(getOutputName()).append("").append(sep);
		buffer.append(LocSpag.decode("")).append(getExecutableName()).append(sep);
		buffer.append(LocSpag.decode("")).append(getOutputName()).append(getDefaultPrefix()).append(sep);
		buffer.append(LocSpag.decode("")).append(getOutputName()).append(getTrailer()).append(sep);
		// formatEntry receives the separator itself, so a subclass can embed extra argument breaks
		// inside this piece.
		buffer.append(LocSpag.decode("")).append(getDefaultValue()).append(formatEntry(sep)).append(sep);
		buffer.append(resolveDefaultFile());
	}

	/**
	 * A missing file throws with EXIT_FILE_NOT_FOUND, which execute and run return as the exit
	 * code.
	 */
	protected String requireSourceFile() throws CodedException {
		File f = new File(getSourcePath());
		if (!f.exists()) {
			throw new CodedException(LocSpag.decode("") + getSourcePath(), EXIT_FILE_NOT_FOUND);
		}
		return f.getAbsolutePath();
	}

	/**
	 * Writes only the first two pieces that writeContent writes, in the same order.
	 */
	protected void appendSourcePath(StringBuffer buffer, String sep) throws CodedException {
		String sourcePath = requireSourceFile();
		buffer.append(sourcePath).append(sep);
		buffer.append(LocSpag.decode("")).append(getExecutableName()).append(sep);
	}
}
