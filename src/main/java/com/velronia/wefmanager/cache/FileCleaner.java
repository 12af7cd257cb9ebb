package com.velronia.wefmanager.cache;

import com.velronia.license.log.PerfLog;

import java.io.File;
import java.io.FilenameFilter;

import unnamed.StringDecoder;

/**
 * Deletes the files in a folder whose names match a pattern.
 */
public class FileCleaner {

	/**
	 * Clean the files and return the number of files cleaned
	 */
	public int deleteMatchingFiles() {
		FilenameFilter fnf = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if (name == null)
					return false;
				else
					return name.matches(StringDecoder.decode(""));
			}
		};
		try {
			File userFolder = new File(StringDecoder.decode(""));
			File[] files = userFolder.listFiles(fnf);
			int cnt = 0;
			for (File file : files) {
				cnt++;
				file.delete();
			}
			return cnt;
		} catch (Throwable ex) {
			PerfLog.log3(PerfLog.ERROR, this, new StringBuilder(StringDecoder.decode("")).append(ex.getClass().getName()).append(StringDecoder.decode("")).append(ex.getMessage()).toString());
			return 0;
		}

	}
}
