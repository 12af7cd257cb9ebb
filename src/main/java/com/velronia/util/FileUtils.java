package com.velronia.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.List;

/**
 * Folder operations: counting, copying and deleting whole trees.
 */
public class FileUtils {

	/**
	 * Counts the files under the folder that the filter accepts (null: all);
	 * the filter must accept a sub-folder for it to be entered.
	 */
	public static FolderStats computeStats(File folder, FilenameFilter filter) {
		return computeStats(folder, filter, false, null);
	}

	/**
	 * @param countDirectories true to count the accepted folders as well
	 * @param acceptor when set, is handed each counted file; a file it refuses is not counted
	 */
	public static FolderStats computeStats(File folder, FilenameFilter filter, boolean countDirectories, FileAcceptor acceptor) {
		FolderStats stats = new FolderStats(0, 0);
		File[] children = folder.listFiles(filter);
		if (children == null) {
			return stats;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				stats.merge(computeStats(child, filter, countDirectories, acceptor));
				if (!countDirectories) {
					continue;
				}
			}
			if (acceptor == null || acceptor.accept(child)) {
				stats.merge(new FolderStats(1, child.isFile() ? child.length() : 0));
			}
		}
		return stats;
	}

	public static long getTotalSize(File folder, FilenameFilter filter) {
		return folder.isFile() ? folder.length() : computeStats(folder, filter).getTotalSize();
	}

	public static int countFiles(File folder, boolean recursive, FilenameFilter filter) {
		File[] children = folder.listFiles(filter);
		int count = 0;
		for (int i = 0; children != null && i < children.length; i++) {
			if (children[i].isFile()) {
				count++;
			} else if (recursive) {
				count += countFiles(children[i], true, filter);
			}
		}
		return count;
	}

	/**
	 * Deletes the files under the folder that the filter accepts (null: all, and
	 * the folder itself), and the sub-folders the filter accepts once they are empty.
	 * @return the number and total size of the deleted files
	 */
	public static FlaggedBase deleteFiles(File folder, FileFilter filter) {
		FlaggedBase stats = new FlaggedBase(0, 0);
		File[] children = folder.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			File child = children[i];
			if (child.isDirectory()) {
				stats.merge(deleteFiles(child, filter));
			} else if (filter == null || filter.accept(child)) {
				long size = child.length();
				if (child.delete()) {
					stats.merge(new FolderStats(1, size));
				}
			}
		}
		if (filter == null || filter.accept(folder)) {
			folder.delete();
		}
		return stats;
	}

	public static boolean deleteDirectory(File folder) {
		deleteFiles(folder, null);
		return !folder.exists();
	}

	public static boolean deleteFolder(File folder) {
		return deleteDirectory(folder);
	}

	/**
	 * Copies the folder's tree into the target folder.
	 * @param copied receives each copied file
	 * @return the number of copied files
	 */
	public static int copyDirectory(File source, File target, List<File> copied) {
		File[] children = source.listFiles();
		if (children == null) {
			return 0;
		}
		target.mkdirs();
		int count = 0;
		for (File child : children) {
			File dest = new File(target, child.getName());
			if (child.isDirectory()) {
				count += copyDirectory(child, dest, copied);
				continue;
			}
			try {
				org.apache.commons.io.FileUtils.copyFile(child, dest);
				copied.add(dest);
				count++;
			} catch (IOException e) {
				// not copied, not counted
			}
		}
		return count;
	}

	public static int copyFolder(File source, File target, List<File> copied) {
		return copyDirectory(source, target, copied);
	}

	/**
	 * @return the file itself or its nearest parent that exists, null if none does
	 */
	public static File findExistingAncestor(File file) {
		while (file != null && !file.exists()) {
			file = file.getParentFile();
		}
		return file;
	}
}
