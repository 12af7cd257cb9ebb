package com.velronia.backup;

import com.velronia.errors.CodedException;
import com.velronia.errors.ServiceException;
import com.velronia.util.FileNameFilter;
import com.velronia.util.ZipUtil;
import com.velronia.license.log.PerfLog;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

// Groups backup files by year and month and archives every group that is not
// of the current month, deleting the archived files afterwards.
public class BackupCleaner {

	protected BackupEntry parseBackup(File file) throws ServiceException {
		BackupEntry ent = new BackupEntry();
		String name = file.getName();
		String year = name.substring(0, 4);
		String month = name.substring(4, 6);
		int iyear = Integer.parseInt(year);
		int imonth = Integer.parseInt(month);
		ent.setMonth(imonth);
		ent.setYear(iyear);
		return ent;
	}

	public static void main(String[] args) {
		BackupCleaner cleaner = new BackupCleaner();
		int numPurged = cleaner.purge(new File(
				StringDecoder.decode("")));
		System.out.println(StringDecoder.decode("") + numPurged);
	}

	protected Collection<BackupEntry> groupBackups(File[] files) {
		Hashtable<String, BackupEntry> groups = new Hashtable<String, BackupEntry>();
		for (File file : files) {
			try {
				BackupEntry ent = parseBackup(file);
				BackupEntry prevEntry = groups.get(ent.key());
				if (prevEntry == null) {
					groups.put(ent.key(), ent);
					prevEntry = ent;
				}
				prevEntry.addFile(file);
			} catch (ServiceException ce) {
				PerfLog.log3(PerfLog.ERROR,
						this, StringDecoder.decode("")
								+ file);
			}
		}
		return groups.values();
	}

	public int purge(File zipArchiveDir) {
		FileNameFilter filter = new FileNameFilter();
		filter.addIncludeSuffix(StringDecoder.decode(""));
		return purgeDirectory(zipArchiveDir, filter);
	}

	/**
	 * The purge algorithm gets the list of files; groups them by month; for each
	 * group that is NOT of the current month, it will zip them up; once zipping is
	 * done successfully, it will delete the files. Groups of the current month are
	 * skipped.
	 * 
	 * @return the number of deleted files, or -1 if the directory does not exist
	 */
	public int purgeDirectory(File zipArchiveDir, FilenameFilter filter) {
		if (!zipArchiveDir.exists())
			return -1;
		File[] files = zipArchiveDir.listFiles(filter);
		int totalDeleteCount = 0;
		Collection<BackupEntry> eles = groupBackups(files);
		Iterator<BackupEntry> iter = eles.iterator();
		while (iter.hasNext()) {

			BackupEntry ent = iter.next();
			if (ent.isCurrentMonth())
				continue;

			File archiveFile = new File(zipArchiveDir, ent.buildName(null));
			if (archiveFile.exists()) {
				PerfLog.log3(
						PerfLog.INFO,
						this,
						StringDecoder.decode("")
								+ ent.getYear()
								+ ""
								+ ent.getMonth()
								+ StringDecoder.decode("")
								+ archiveFile
								+ StringDecoder.decode(""));
				archiveFile = new File(zipArchiveDir, ent
						.buildName(""));
				if (archiveFile.exists()) {
					PerfLog.log3(
							PerfLog.ERROR,
							this,
							StringDecoder.decode("")
									+ ent.getYear()
									+ ""
									+ ent.getMonth()
									+ StringDecoder.decode("")
									+ archiveFile
									+ StringDecoder.decode(""));
				}
			}

			List<File> warFiles = new ArrayList<File>();
			try {
				ZipUtil.compressDirectory(zipArchiveDir.getAbsolutePath(), archiveFile
						.getAbsolutePath(), ent.createFilter(), warFiles);
				Iterator<File> iter2 = warFiles.iterator();
				while (iter2.hasNext()) {
					File file = iter2.next();
					totalDeleteCount++;
					file.delete();
				}
			} catch (CodedException e) {
				PerfLog.log3(
						PerfLog.ERROR, this,
						StringDecoder.decode("") + e.getMessage());
			} catch (IOException e) {
				PerfLog.log3(
						PerfLog.ERROR, this,
						StringDecoder.decode("") + e.getMessage());
			} catch (ServiceException e) {
				PerfLog.log3(
						PerfLog.ERROR, this,
						StringDecoder.decode("") + e.getMessage());
			}
		}
		return totalDeleteCount;
	}

}
