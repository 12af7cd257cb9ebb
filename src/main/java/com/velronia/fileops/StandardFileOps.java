/*
 * Implements FileAccess with plain java.io calls, and is what FileOpsTool.createFileOps returns
 * when PlatformUtils reports no known platform. Moves try a rename first and fall back to copyFile
 * plus delete, and replaceFile builds on moveFile and FileUtils2. Owner, ACL and symbolic-link
 * operations return fixed answers, and the Windows-only helpers start an external process.
 * lastError is the only state, and copyFile failures set it.
 */
package com.velronia.fileops;

import com.velronia.license.log.PerfLog;
import com.velronia.util.FileUtils2;
import com.velronia.util.OperatingSystem;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Provides support for file operations by using the standard java.io library.
 */
public class StandardFileOps extends FileOpsBase implements FileAccess {
	private static final String EMPTY = "";
	/**
	 * Holds the message of the latest copyFile failure; a later successful copy does not clear it,
	 * so getLastError can report an older error.
	 */
	private String lastError;

	@Override
	public boolean setWritable(File file, boolean b) {
		if (file == null || !file.exists())
			return false;

		if (b) {
			file.setReadOnly();
		} else {
			file.setWritable(true);
		}

		return true;
	}

	@Override
	public long getLastModified(File f) {
		return f.lastModified();
	}

	@Override
	public boolean addAclEntry(File f, String accountName) {
		// Access Control Lists are not supported here
		return false;
	}

	@Override
	public boolean copyFile(File src, File dest) {
		InputStream in = null;
		OutputStream out = null;
		// Both streams are closed in finally whatever happens, and close failures are ignored.
		// Opening dest truncates any content it already had.
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dest);

			// Transfer bytes from in to out
			byte[] buf = new byte[4096];
			int len;
			// read returns -1 at end of stream, which ends the loop; each chunk written is at most
			// 4096 bytes.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} catch (IOException e) {
			lastError = e.getMessage();
			PerfLog.log3(PerfLog.ERROR, this, "" + src
					+ "" + dest + "" + e.getMessage());
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignore2) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignore3) {
				}
			}
		}

		return true;
	}

	@Override
	public boolean copyOwner(File srcFile, File destFile) throws IOException {
		return false;
	}

	@Override
	public boolean isReadable(File src) {
		// Not checked here; always readable
		return true;
	}

	@Override
	public boolean replaceFile(File srcFile, File destFile) {
		if (!destFile.exists()) {
			return moveFile(srcFile, destFile);
		}

		try {
			// dest exists here; a FileOutputStream opened without append mode empties it first, so
			// it ends up holding only what appendTo writes from srcFile.
			FileUtils2.appendTo(srcFile, new FileOutputStream(destFile));

			// Delete source file
			srcFile.delete();
			return true;
		} catch (Exception e) {
			PerfLog.log3(PerfLog.ERROR, "", ""
					+ srcFile.toString() + "" + destFile.toString() + ""
					+ e.getMessage());
		}

		return false;
	}

	@Override
	public boolean enableFileAttribute(File file) throws IOException {
		if (OperatingSystem.isWindows()) {
			try {
				String[] args = new String[] { "", "", file.getAbsolutePath() };
				// exec only starts the process, so true means it launched, not that it finished or
				// succeeded; non-Windows systems get false.
				Runtime.getRuntime().exec(args);
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		return false;
	}

	@Override
	public boolean isExecutable(File file) {
		// Not supported
		return true;
	}

	@Override
	public boolean isSpecialFile(File src) {
		return (false);
	}

	@Override
	public boolean setOwnerByName(File file, String ownerName) throws IOException {
		return false;
	}

	@Override
	public boolean moveFile(File src, File dest) {
		return moveFileOrCopy(src, dest, true);
	}

	@Override
	public boolean createSymbolicLink(File link, File target) {
		// Symbolic links are not supported
		return false;
	}

	@Override
	public boolean moveFileOrCopy(File src, File dest, boolean retry) {
		if (src.equals(dest)) {
			return true;
		}

		// The size is read before the rename because src no longer exists under that name
		// afterwards.
		long expectedSize = src.length();

		if (src.renameTo(dest)) {
			// A rename that changes the length, for example 1024 bytes before and 0 after, is
			// logged and reported as a failure.
			long actualSize = dest.length();

			// Validate the file size
			if (actualSize != expectedSize) {
				PerfLog.log3(PerfLog.ERROR, this, ""
						+ FileUtils2.formatSize(expectedSize) + ""
						+ FileUtils2.formatSize(dest.length()));
				return false;
			}

			return (true);
		} else if (retry) {
			// On retry, wait one second and rename again; if that also fails, copy the bytes and
			// delete src. This path does not repeat the size check.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ignore) {
			}

			if (src.renameTo(dest)) {
				return (true);
			} else {
				if (copyFile(src, dest)) {
					src.delete();
					return true;
				}

			}
		}

		return (false);
	}

	@Override
	public List<File> listFiles(File dir, String pattern) {
		// Matches names with commons-io wildcards such as *.txt. File.listFiles yields null when
		// dir is not a readable directory, and that null is passed on to the caller.
		File[] array = dir.listFiles((FileFilter) new org.apache.commons.io.filefilter.WildcardFileFilter(pattern));
		if (array == null)
			return null;

		// The list is fixed-size and backed by the array, so add or remove throws
		// UnsupportedOperationException.
		return Arrays.asList(array);
	}

	@Override
	public boolean recordOwner(File file) throws IOException {
		return false;
	}

	@Override
	public boolean restoreOwner(File file) throws IOException {
		return false;
	}

	@Override
	public long getLastAccessTime(File f) {
		// java.io.File exposes only the modification time, which is returned here as the access
		// time and below as the creation time.
		return f.lastModified();
	}

	@Override
	public String getLastError() {
		return lastError;
	}

	@Override
	public int getAclStatus(File secureFile, String userName) {
		return -1;
	}

	@Override
	public boolean runSystemCommand(File file) throws IOException {
		// Same pattern as enableFileAttribute: it runs only on Windows and returns true once the
		// process has started.
		if (OperatingSystem.isWindows()) {
			try {
				final String[] args = new String[] { "", "", "",
						file.getAbsolutePath() };
				Runtime.getRuntime().exec(args);
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	@Override
	public boolean isDirectory(File path) {
		return path.isDirectory();
	}

	@Override
	public boolean isSymbolicLink(File f1) {
		return false;
	}

	@Override
	public boolean enableFileFlag(File file) throws IOException {
		if (OperatingSystem.isWindows()) {
			try {
				final String[] args = new String[] { "", "", file.getAbsolutePath() };
				Runtime.getRuntime().exec(args);
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		return false;
	}

	@Override
	public long getCreationTime(File f) {
		return f.lastModified();
	}

	@Override
	public boolean isRegularFile(File file) {
		return file.isFile();
	}

	@Override
	public boolean isHidden(File file) {
		return (file.isHidden());
	}

	@Override
	public boolean hasNoFileStore(File secureFile) {
		// True when the lock check reports nothing for this file
		return (new LockChecker().check(secureFile) == null);
	}

	@Override
	public boolean isWritable(File destFile) {
		return true;
	}
}
