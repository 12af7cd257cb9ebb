/*
 * Builds a compressed backup. backup creates the destination and a temporary folder, and can
 * optionally dump the database into a subfolder. It then copies each source tree into the
 * temporary folder through an optional exclusion filter and zips the folder. The dump borrows a
 * pooled connection, runs every procedure that the database lists, dumps the tables, and returns
 * the connection in a finally block. Failures are logged or printed and are never thrown to the
 * caller, so a backup can finish with parts missing.
 */
package com.velronia.sradef.build;

import com.velronia.errors.CodedException;
import com.velronia.license.log.PerfLog;
import com.velronia.pool.ConnectionPool;
import com.velronia.sradef.procedures.StoredProcedures;
import com.velronia.util.FileUtils2;
import com.velronia.util.ZipUtil;
import unnamed.StringDecoder;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class ExportJob {

	public ExportJob() {
		
	}
	
	/**
	 * Calls stored procedure to dump the tables
	 */
	private void dumpDatabase(String folder) {
		Connection con;
		try {
			// If no connection can be had, the dump ends here before the folder is touched.
			con = ConnectionPool.getInstance().getConnection();
		} catch (SQLException e) {
			PerfLog.log(PerfLog.ERROR, this, StringDecoder.F("") + e.getMessage());
			return;
		}
		
		/** Directory to back up to */
		File dir = new File(folder);
		// Goes ahead if the folder already exists or if mkdirs creates it together with any
		// missing parents.
		if (!dir.exists() && !dir.mkdirs()) {
			PerfLog.log(PerfLog.ERROR, this, StringDecoder.F(""));
			return;
		}
		
		try {	
			// Procedures run before the tables are dumped. runProcedures logs its own SQL
			// failures, so only failures from dumpTables reach the catch below.
			runProcedures(con);
			StoredProcedures sp = new StoredProcedures(); 
			sp.dumpTables(con, dir.getAbsolutePath());
		} catch (SQLException e) {
			PerfLog.log(PerfLog.ERROR, this, StringDecoder.F("") + e.getMessage(), e);
		} finally {
			ConnectionPool.getInstance().releaseConnection(con);
		}
	}
	
	/**
	 * Runs each procedure listed in the database.
	 * @param c
	 */
	private void runProcedures(Connection c) {

		try {	
			StoredProcedures sp = new StoredProcedures();
			List<String> list = sp.listValues(c);
			for (int i=0; i<list.size(); i++) {
				// Each listed value is passed together with EMPTY. The catch sits outside the
				// loop, so the first failing call stops the remaining procedures.
				sp.callProcedure(c, EMPTY, list.get(i));
			}
		} catch (SQLException e) {
			PerfLog.log(PerfLog.ERROR, this, StringDecoder.F("") + e.getMessage(), e);
		} 

	}
	
	private static final String EMPTY = "";

	private void compressFolder(String base, String compressedfile) {
		try {
			ZipUtil zip = new ZipUtil(compressedfile, true);
			zip.setDeleteAfterClose(true);
			zip.setRelativePaths(true);
			zip.setPrefix(base);

			// Add folder contents
			zip.addDirectory(base, new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					// Rejects exactly two names and accepts every other name, including null.
					if (name != null && (name.equals(StringDecoder.F("")) || name.equals(EMPTY))) {
						return false;
					}
					return true;
				}
			});
			
		    zip.finish();
		} catch (CodedException e) {
			// Archive errors are printed to standard error and are not logged, so backup gives its
			// caller no sign that the archive failed.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Copies the source files into a temporary folder, optionally dumps the database there,
	 * and compresses the folder into a file named after the destination folder.
	 */
	public void backup(final List<File> sourcefiles, final List<File> excludes, final String destination, boolean dumpdb) {
			
		final String tempBase = StringDecoder.F("");
		File dir = new File(destination);
		if (!dir.exists()) {
			dir.mkdir();
		}
		File tempDir = new File(tempBase);
		if (!tempDir.exists()) {
			tempDir.mkdir();
		}
		if (dumpdb) {
	    	dumpDatabase(tempBase + FileUtils2.SEPARATOR + StringDecoder.F(""));
	    }
		FileFilter fileFilter = null;
		// With no excludes the filter stays null and is passed to copyTree as null.
		if (excludes != null && excludes.size() > 0) {
			fileFilter = new FileFilter() {
				@Override
				public boolean accept(File f) {
					for (int i=0; i<excludes.size(); i++) {
						boolean ind = excludes.get(i).isDirectory();
						if (ind) {
							// For a directory exclude only the direct parent is compared. Example:
							// excluding /a skips /a/x but still copies /a/b/y.
							if (f.getParentFile().equals(excludes.get(i))) {
								return false; // Excluded. no need to check further
							}
						} else {
							if (f.equals(excludes.get(i))) {
								return false;
							}
						}
					}
					return true;
				}				
			};
		}
		// Copy each source into the temporary folder
		for (int i=0; i<sourcefiles.size(); i++) {
			try {
				// The target is tempBase plus the separator plus the source's own path string.
				// Example: source data/in is copied under tempBase at data/in, so the source
				// layout is kept.
				FileUtils2.copyTree(sourcefiles.get(i), new File(tempBase + FileUtils2.SEPARATOR + sourcefiles.get(i)), fileFilter, true);
			} catch (IOException e) {
				// A failed copy is logged and the loop goes on with the next source.
				PerfLog.log(PerfLog.ERROR, this, StringDecoder.F("") + e.getMessage(), e);
			} 
		}			

		// The archive name uses only the last component of the destination, followed by a
		// timestamp. Example: a destination of /var/backups gives a name that starts with backups.
		compressFolder(tempBase, dir.getName() + FileUtils2.SEPARATOR + FileUtils2.timestamp() + StringDecoder.F(""));
		
		if (!FileUtils2.ensureDirectory(tempDir)) {
			PerfLog.log(PerfLog.ERROR, this, StringDecoder.F(""));
		}
	}

}
