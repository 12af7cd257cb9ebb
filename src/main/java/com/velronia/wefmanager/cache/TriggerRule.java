/*
 * Holds one rule that runs an external program when a file operation such as upload, download,
 * move or delete happens. parseLine loads a rule from a text line, serialize writes it back with a
 * version token first and the fields in the same order, and toTaskConfig exposes it for display.
 * At run time, runForFiles checks each file with matches, which tests license level, expiry,
 * operation flags, directory and file-name pattern in that order. It then builds the command line
 * with buildArgs, filling placeholder tokens, and starts it through ProcessRunner.
 */
package com.velronia.wefmanager.cache;

import com.velronia.util.FileUtils2;
import com.velronia.errors.CodedException;
import com.velronia.errors.ServiceException;
import com.velronia.util.ArgumentTokenizer;
import com.velronia.util.FileNameFilter;
import com.velronia.util.PathParser;
import com.velronia.util.ProcessRunner;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.build.UpdateTask;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.branding.ServerInfo2;

import java.io.File;
import java.util.List;

import unnamed.StringDecoder;

/**
 * This class represents a detailed rule about triggering external program on a
 * particular event such as download, upload, delete, move etc
 * 
 */
public class TriggerRule {
	/**
	 * Operation bits that can be ORed into flags, e.g. 9 for upload plus delete. An operation
	 * passed to matches must have all its bits set here.
	 */
	public static final int FLAG_UPLOAD = 0x01;
	public static final int FLAG_MOVE = 0x04;
	public static final int FLAG_DELETE = 0x08;
	public static final int FLAG_DOWNLOAD = 0x02;

	/**
	 * ANY_PATH and ANY_FILE_NAME are wildcard values for path and filePattern that make matches
	 * skip the directory check and the name check.
	 */
	public static final String ANY_PATH = "$ANY_PATH$";
	public static final String ANY_USER = "$ANY_USER$";
	public static final String ANY_FILE_NAME = "$ANY_FILE_NAME$";

	private static final String EMPTY = "";
	private static final String LOG_CATEGORY = "Trigger.trigMgr";

	private String note;
	/**
	 * Expiry in epoch milliseconds, compared with System.currentTimeMillis; zero or less means the
	 * rule never expires.
	 */
	private long expiry;
	private String label;
	private String path;
	private int flags;
	/**
	 * Argument template that buildArgs splits into tokens; placeholder tokens in it are replaced
	 * per file.
	 */
	private String arguments;
	private String program;
	private String filePattern;

	public long getExpiry() {
		return expiry;
	}

	public String getArguments() {
		return arguments;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Copies the rule into a ServerInfo2 for display. The summary is the command line built
	 * without a file, user or note, so placeholder tokens stay as written, and the remark names
	 * each enabled operation.
	 */
	public ServerInfo2 toTaskConfig() {

		ServerInfo2 cfg = new ServerInfo2();

		String command = FileUtils2.join(buildArgs(null, null, null), StringDecoder.decode(""));
		cfg.setSummary(command);
		cfg.setDuration(expiry);
		cfg.setNotes(filePattern);
		cfg.setTag(label);
		cfg.setLocation(path);
		// Operations are added in the order upload, move, download, delete, and a separator goes
		// in front of each one only when remarks already has text.
		StringBuffer remarks = new StringBuffer();
		if ((flags & FLAG_UPLOAD) == FLAG_UPLOAD) {
			remarks.append("Upload");
		}

		if ((flags & FLAG_MOVE) == FLAG_MOVE) {
			remarks.append(remarks.length() > 0 ? StringDecoder.decode("") : EMPTY).append(StringDecoder.decode(""));
		}

		if ((flags & FLAG_DOWNLOAD) == FLAG_DOWNLOAD) {
			remarks.append(remarks.length() > 0 ? StringDecoder.decode("") : EMPTY).append("Download");
		}

		if ((flags & FLAG_DELETE) == FLAG_DELETE) {
			remarks.append(remarks.length() > 0 ? StringDecoder.decode("") : EMPTY).append(StringDecoder.decode(""));
		}

		cfg.setRemark(remarks.toString());
		cfg.setTitle(note);
		return cfg;
	}

	public void setExpiry(long expiry) {
		this.expiry = expiry;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getProgram() {
		return program;
	}

	public void setProgram(String executable) {
		this.program = executable;
	}

	/**
	 * Parses one rule line into this object's fields and returns true when they were set. It
	 * returns false for a comment line or for one with fewer than 9 tokens. Token 0 is not read,
	 * matching the version token that serialize writes first; tokens 1 to 8 give label, flags,
	 * arguments, program, expiry, file pattern, path and note.
	 */
	public boolean parseLine(String curLine) throws ServiceException {
		curLine = curLine.trim();
		// --- Check if this is a comment or not
		if (curLine.startsWith(StringDecoder.decode(""))) {
			return false;
		}

		ArgumentTokenizer token = new ArgumentTokenizer(curLine, "", true);
		if (token.count() < 9) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + token.count());
			return false;
		} else {
			// Enough number of tokens. Proceed accordingly.
			label = token.token(1);

			try {
				// A non-numeric flags or expiry token throws ServiceException carrying the whole
				// line. By then label has already been overwritten, and for an expiry failure so
				// have flags, arguments and program.
				flags = Integer.parseInt(token.token(2));
			} catch (NumberFormatException e) {
				throw new ServiceException(StringDecoder.decode("") + curLine);
			}

			arguments = token.token(3);
			program = token.token(4);

			try {
				expiry = Long.parseLong(token.token(5));
			} catch (NumberFormatException e) {
				throw new ServiceException(StringDecoder.decode("") + curLine);
			}

			filePattern = token.token(6);
			path = token.token(7);
			if (path.endsWith("") || path.endsWith(StringDecoder.decode(""))) {
				path = path.substring(0, path.length() - 1);
			}
			note = token.token(8);
		}
		return true;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Returns true only when every check passes: license level at least 3, rule not expired,
	 * operation covered by flags, file in the configured directory and name accepted by the
	 * pattern. Each rejection logs at debug level.
	 */
	public boolean matches(File file, int operation) {
		// See if this particular call is capable of processing the trigger rule
		// based on the license level
		if (LicenseLimits.getInstance().getLicenseLevel() < 3) {
			PerfLog.log3(PerfLog.DEBUG, LOG_CATEGORY, StringDecoder.decode(""));
			return false;
		}

		// -- First of all see if Expiry has passed
		if (expiry > 0) {
			if (expiry < System.currentTimeMillis()) {
				PerfLog.log3(PerfLog.DEBUG, LOG_CATEGORY, StringDecoder.decode(""));
				return false;
			}
		}

		// --- First ensure that the rule covers this operation
		if ((flags & operation) != operation) {
			PerfLog.log3(PerfLog.DEBUG, LOG_CATEGORY, StringDecoder.decode(""));
			// Files trigger rule was not setup for this operation
			return false;
		}

		// --- Check if the Path matches
		if (path.equals(ANY_PATH) == false) {
			// --- Could be a deep path as well
			boolean matchesPath = false;
			// A path ending in the decoded marker is deep: the rest is compared case-insensitively
			// as a prefix of the file's absolute path, so subfolders match too. Otherwise the
			// file's parent must equal the path exactly.
			if (path.endsWith(StringDecoder.decode(""))) {
				// Path is considered DEEP
				String searchPath = path.substring(0, path.length() - 1);
				matchesPath = file.getAbsolutePath().toLowerCase().startsWith(searchPath.toLowerCase());
			} else {
				matchesPath = file.getParentFile().equals(new File(path));
			}

			// A path mismatch rejects the file only when the file has a parent directory.
			if (file.getParent() != null && matchesPath == false) {
				PerfLog.log3(PerfLog.DEBUG, LOG_CATEGORY, StringDecoder.decode("") + file.getParent() + StringDecoder.decode("") + path + StringDecoder.decode(""));
				PerfLog.log3(PerfLog.DEBUG, LOG_CATEGORY, StringDecoder.decode(""));
				return false;
			}
		}

		// We are now ready to match the file name
		if (filePattern.equals(ANY_FILE_NAME)) {
			// The user doesn't want to filter the file at all
			return true;
		}

		// --- Compare now
		PathParser parser = new PathParser();
		// PathParser turns the pattern into a FileNameFilter, which is then asked whether it
		// accepts the file's name within its parent folder.
		FileNameFilter filter = parser.parseWithMode(filePattern, 1);
		File path1 = file.getParentFile();

		if (filter.accept(path1, file.getName())) {
			return true;
		}

		PerfLog.log3(PerfLog.DEBUG, LOG_CATEGORY, StringDecoder.decode(""));

		return false;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public int getFlags() {
		return flags;
	}

	public void setArguments(String arguments) {
		this.arguments = arguments;
	}

	public String getPath() {
		return path;
	}

	public void setFilePattern(String filePattern) {
		this.filePattern = filePattern;
	}

	/**
	 * Runs the program once for each file that matches the operation, in list order, and returns
	 * true if at least one ran. Null or empty input returns false without running anything.
	 */
	public boolean runForFiles(List<File> files, int operation, String userName, String note) throws CodedException {
		if (files == null || files.size() == 0) {
			PerfLog.log3(PerfLog.DEBUG, LOG_CATEGORY, StringDecoder.decode(""));
			return false;
		}

		boolean atleastOneExecuted = false;

		for (File file : files) {
			// See if this rule can be honored
			PerfLog.log3(PerfLog.DEBUG, LOG_CATEGORY, StringDecoder.decode("") + file + StringDecoder.decode(""));
			if (matches(file, operation)) {
				ProcessRunner runner = new ProcessRunner();
				String[] args = buildArgs(file, userName, note);
				PerfLog.log3(PerfLog.INFO, LOG_CATEGORY, StringDecoder.decode("") + FileUtils2.join(args, StringDecoder.decode("")));

				// A failed start throws CodedException with code 1, so later files in the list are
				// not processed and programs already run are not undone.
				if (runner.execute(args, null) == false) {
					throw new CodedException(StringDecoder.decode("") + program, 1);
					// *** Could not execute the program
				}
				atleastOneExecuted = true;
			} else {
				PerfLog.log3(PerfLog.DEBUG, LOG_CATEGORY, StringDecoder.decode("") + file.getName());
			}
		}

		return atleastOneExecuted;
	}

	/**
	 * Builds the command array: index 0 is program, followed by each trimmed argument token, so
	 * the length is the token count plus one. A token equal to a placeholder is swapped for the
	 * file's absolute path, the user name, the current date, the current time, a unique id or the
	 * note. The first branch that matches wins, and a placeholder whose input is null stays as
	 * written.
	 */
	private String[] buildArgs(File file, String userName, String note) {
		ArgumentTokenizer token = new ArgumentTokenizer(arguments, StringDecoder.decode(""));
		String[] args = new String[token.count() + 1];
		int count = 0;
		args[count++] = program;
		for (int i = 0; i < token.count(); i++) {
			String cur = token.token(i);
			String ll = cur.trim();
			// The file placeholder is compared case-sensitively and the others ignore case; date,
			// time and unique id are filled in only when userName is non-null.
			if (file != null && ll.equals(StringDecoder.decode(""))) {
				ll = file.getAbsolutePath();
			} else if (userName != null && ll.equalsIgnoreCase(StringDecoder.decode(""))) {
				ll = userName;
			} else if (userName != null && ll.equalsIgnoreCase(StringDecoder.decode(""))) {
				ll = FileUtils2.formatDate(System.currentTimeMillis());
			} else if (userName != null && ll.equalsIgnoreCase(StringDecoder.decode(""))) {
				ll = FileUtils2.formatTime(System.currentTimeMillis());
			} else if (userName != null && ll.equalsIgnoreCase(StringDecoder.decode(""))) {
				ll = FileUtils2.uniqueId();
			} else if (note != null && ll.equalsIgnoreCase(StringDecoder.decode(""))) {
				ll = note;
			}

			args[count++] = ll;
		}

		return args;
	}

	public void setLabel(String string) {
		this.label = string;
	}

	/**
	 * Writes the latest version from UpdateTask, followed by the eight fields in the order
	 * parseLine reads them as tokens 1 to 8.
	 */
	public String serialize() {
		StringBuffer b = new StringBuffer();
		b.append(UpdateTask.getInstance().getLatestVersion()).append("");
		b.append(label).append("");
		b.append(flags).append("");
		b.append(arguments).append("");
		b.append(program).append("");
		b.append(expiry).append("");
		b.append(filePattern).append("");
		b.append(path).append("");
		b.append(note).append("");

		return b.toString();
	}

	public String getFilePattern() {
		return filePattern;
	}
}
