package com.velronia.util;

import com.velronia.errors.CodedException;
import com.velronia.license.log.PerfLog;
import com.velronia.lookup.XmlDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Archives the files of a module folder into zip files and restores single files from those archives.
 */

public abstract class FileRotator {	

	/**
	 * Moves the current copy of the supplied file aside and extracts it again from the
	 * newest archive that holds a usable copy.
	 * @param targetFileName
	 * @param verify True to confirm that the extracted copy is readable
	 * @return true if a copy was extracted
	 */
	public boolean rotateFiles(String targetFileName, boolean verify) {
		
		/* Create a filter that accepts only the archive files */
		FileNameFilter fnf = new FileNameFilter(unnamed.A.F(""));
		
		/* List the archives in the work folder */
		File[] files = getWorkDir().listFiles(fnf);
		
		// Sort them in descending order of last modification date
		Arrays.sort(files, new Comparator<File>() {

			public int compare(File firstFile, File secondFile) {
				/* Descending order */
				return Long.compare(secondFile.lastModified(), firstFile.lastModified());
			}});

		
		/* Rename the current file, if present */
		File targetFile = new File(getBaseDir(), targetFileName);
		if (targetFile.exists()) {
			if (!targetFile.renameTo(new File(getBaseDir(), buildArchiveName(targetFileName)))) {
				PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") + targetFileName + unnamed.A.F(""));
				return false;
			}
		}
		
		/* Try the archives from newest to oldest until one yields a usable copy */
		for (File archiveFile : files) {
			if (verifyArchive(archiveFile, targetFileName, verify)) {
				return true;
			}
		}

		return false;
	}

	
	/**
	 * Compresses the module folder into an archive in the work folder, unless a recent
	 * archive already exists.
	 */
	public void compressToArchive() {

		try {
			File baseDir = getBaseDir();
			File workDir = getWorkDir();
	
			/* Check to see if we should skip creating a new archive */
			File archiveFile = new File(workDir, FileUtils2.timestamp() + unnamed.A.F("")); 
			if (!isExpired(archiveFile)) {
				return;
			}
			
			try {
				ZipUtil.compressDirectory(baseDir.getAbsolutePath(), archiveFile.getAbsolutePath(), getFileFilter());
			} catch (Exception e) {
				PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") + e.getMessage());
				return;
			}
		} catch (Throwable t) {
			PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") + t.getClass().getName() + unnamed.A.F("") + t.getMessage());
		}

	}
	
	/**
	 * @return The filename filter that chooses the files to archive
	 */
	protected abstract FilenameFilter getFileFilter();
	
	/**
	 * Construct a file name to use to save an older version of the file.
	 *  
	 * @param currentFileName The current file name.
	 * @return The base name followed by a timestamp and the extension
	 */
	protected String buildArchiveName(String currentFileName) {
		
		/* Split the file name into base name and extension */
		String fullName = currentFileName;
		currentFileName = FileUtils2.baseName(fullName);
		String ext = FileUtils2.extension(fullName, false);
		
		/* Get a timestamp to use for the file name */
		String now = FileUtils2.formatTime(System.currentTimeMillis(), true);
		
		/* Colon is not allowed in file names */
		now = now.replace(':', '_');
		return currentFileName + "" + now + ext;	
	}
	
	/**
	 * Find the folder where the archives are stored, creating it if needed.
	 *  
	 * @return
	 */
	protected File getWorkDir() {
		
		File workDir = new File(getBaseDir(), unnamed.A.F(""));
		if (!workDir.exists()) {
			workDir.mkdirs();
		}
		
		return workDir;
	}
	
	/**
	 * Extracts the entry from the archive into the base folder and, if asked, confirms
	 * that it loads as an XML document. A copy that does not load is deleted.
	 * 
	 * @param archiveFile
	 * @param entryName
	 * @param verify True to confirm that the extracted copy is readable
	 * @return
	 */
	protected boolean verifyArchive(File archiveFile, String entryName, boolean verify) {
		
		/* Extract the entry and confirm it */
		try {
			
			// 1 means the entry was extracted
			if (ZipUtil.extractEntry(archiveFile.getAbsolutePath(), getBaseDir().getAbsolutePath(), entryName) != 1) {
				return false;
			}
			
			/* Check to see if we should skip this step */
			if (verify) {
				
				File logFile = new File(getBaseDir(), entryName);
				InputStream is = null;
				try {
					is = new FileInputStream(logFile);
					
					XmlDocument xmlDoc = new XmlDocument(is);
					if (xmlDoc.isLoaded()) {
						// All good.
						PerfLog.log3(PerfLog.INFO, this, unnamed.A.F("") + entryName + unnamed.A.F("") + archiveFile.getName());
					} else {
						PerfLog.log3(PerfLog.INFO, this, unnamed.A.F("") + entryName + unnamed.A.F("") + archiveFile.getName() + unnamed.A.F(""));
						is.close();
						logFile.delete();
						return false;
					}
					
				} catch (FileNotFoundException e) {
					PerfLog.log3(PerfLog.INFO, this, unnamed.A.F("") + entryName + unnamed.A.F("") + archiveFile.getName() + unnamed.A.F(""));
					return false;
					
				} catch (Throwable t) {
					PerfLog.log3(PerfLog.INFO, this, unnamed.A.F("") + entryName + unnamed.A.F("") + archiveFile.getName() + unnamed.A.F("") + t.getClass().getName() + unnamed.A.F("") + t.getMessage());
					return false;
					
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							// Ignore
						}
					}
				}
			} else {
				PerfLog.log3(PerfLog.INFO, this, unnamed.A.F("") + entryName + unnamed.A.F("") + archiveFile.getName());
			}
			return true;
			
		} catch (CodedException e) {
			PerfLog.log3(PerfLog.WARN, this, unnamed.A.F("") + entryName + unnamed.A.F("") + archiveFile.getName() + unnamed.A.F("") + e.getMessage());
		}
		return false;		
	}
	
	/**
	 * @return The module folder to archive
	 */
	protected abstract File getBaseDir();
	

	private boolean isExpired(File archiveFile) {
		
		/* If the file does not exist then it is ALWAYS expired */
		if (!archiveFile.exists()) {
			return true;
		}

		/* An existing archive expires after 24 hours */
		if (archiveFile.lastModified() < System.currentTimeMillis() - (24 * 3600 * 1000L)) {
			return true;
		}
	
		return false;
	}
}
