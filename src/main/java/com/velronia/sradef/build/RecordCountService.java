package com.velronia.sradef.build;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the records (files) under a site's repository folder, one entry per file with its folder,
 * so that a page can count them per folder.
 */
public class RecordCountService {

	private static final RecordCountService instance = new RecordCountService();

	public static RecordCountService getInstance() {
		return instance;
	}

	/**
	 * A null or empty repository, or a folder that cannot be listed, gives an empty list.
	 */
	public List<RecordEntry> countRecords(String repository) {
		List<RecordEntry> entries = new ArrayList<RecordEntry>();
		if (repository != null && repository.length() > 0) {
			collect(new File(repository), "", entries);
		}
		return entries;
	}

	/**
	 * Recurses into subfolders, joining folder names with "/" from the root, for example "a/b".
	 */
	private void collect(File dir, String folder, List<RecordEntry> entries) {
		File[] files = dir.listFiles();
		// listFiles() returns null when dir is not a directory or cannot be read.
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				collect(f, folder.isEmpty() ? f.getName() : folder + "/" + f.getName(), entries);
			} else {
				entries.add(new RecordEntry(folder, f.getName()));
			}
		}
	}
}
