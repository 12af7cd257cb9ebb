/*
 * Sets up tables on the Derby server and, when the server created a fresh directory, loads CSV
 * event files into them. createSchema makes sure the server singleton exists and creates tables
 * through inherited SchemaUpgrader helpers. Only if DerbyServer reports initialized does it start
 * a thread that imports every matching file from the root directory. Each file is read row by row,
 * and each row becomes one inserted Record, all through one pooled connection that is released at
 * the end.
 */
package com.velronia.wefmanager.database;

import com.velronia.common.csv.CsvReader;
import com.velronia.errors.CodedException;
import com.velronia.common.text.CsvSettings;
import com.velronia.util.FileNameFilter;
import com.velronia.license.log.PerfLog;
import com.velronia.pool.ConnectionPool;
import com.velronia.sradef.build.SchemaUpgrader;
import com.velronia.wefmanager.webdav.AccessEventLogger;
import com.velronia.wefmanager.webdav.RootResource;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

public class RecordImportTask	extends SchemaUpgrader {

	@Override
	public void createSchema() {
		try {
			// Initialize the Derby Server
			DerbyServer.getInstance ();
			
			this.createUserTables ();
			
			// Without a freshly created directory, the method ends here and no import thread
			// starts.
			if (! DerbyServer.getInstance().isInitialized() ) return;

			// Launch a background thread to import the data files
			this.createReportTables ();
		} catch (Throwable t) {
			PerfLog.log(PerfLog.ERROR, this, unnamed.A.F("")+t.getClass().getName()+unnamed.A.F("")+t.getMessage ());
		}
	}
	
	private void	importFile (File file, Connection connection)
	{
		Record 					r;
		String[] 				arrItems;
		// Counts every CSV row read, skipped rows included. It starts at 1 so it names the current
		// row in messages: after three rows it is 4, and the summary reports lines-1 = 3.
		int						lines 	= 1;

		try { 
		FileReader  	fr = new FileReader(file);
		CsvReader	csv		= new CsvReader (fr, CsvSettings.DELIMITER);
		while((arrItems = csv.readRecord ()) != null) {
			// Rows with fewer than 13 fields are logged and skipped; any fields past index 12 are
			// ignored.
			if (arrItems.length < 13) {
				PerfLog.log(PerfLog.ERROR, this, unnamed.A.F("")+lines+unnamed.A.F("")+file);
				lines++;
				continue;
			}
			r = new Record (connection);
			try {
			// Field 0 becomes an int and field 1 a Timestamp from milliseconds since the epoch.
			// Fields 8-9 and 10-11 are each passed as given, lowercased, and as the hash code of
			// their normalized concatenation. A bad number or an SQL error skips only this row.
			r.assignAndInsert (
				Integer.parseInt (arrItems[0]),
				new Timestamp (Long.parseLong (arrItems[1])),
				
				arrItems[2],
				arrItems[3],
				arrItems[4],
				arrItems[5],
				arrItems[6],
				arrItems[7],
				
				arrItems[8],
				arrItems[9],
				arrItems[8].toLowerCase (),
				arrItems[9].toLowerCase (),
				AccessEventLogger.normalizeKey(arrItems[8]+""+arrItems[9], true).hashCode(),
				
				arrItems[10],
				arrItems[11],
				arrItems[10].toLowerCase (),
				arrItems[11].toLowerCase (),
				AccessEventLogger.normalizeKey(arrItems[10]+""+arrItems[11], true).hashCode(),

				arrItems[12]
			);
			} catch (NumberFormatException n) {
				PerfLog.log(PerfLog.WARN, this, unnamed.A.F("")+lines+unnamed.A.F(""));
			} catch (SQLException ex) {
				PerfLog.log(PerfLog.WARN, this, unnamed.A.F("")+lines+unnamed.A.F("")+ex.getMessage());
			}
			lines++;
		}
		
		PerfLog.log(PerfLog.INFO, this, unnamed.A.F("")+(lines-1)+unnamed.A.F("")+file.getName());
		csv.close ();
		} catch (IOException ie) {
			PerfLog.log(PerfLog.ERROR, this, unnamed.A.F("")+file+unnamed.A.F("")+ie.getMessage());
		}
    }
	
	void createUserTables () throws CodedException {
		// Joins 23 statement lines, each ended with CRLF, into a buffer presized to 556
		// characters.
		StringBuffer sb = new StringBuffer(556);
		sb.append (unnamed.A.F("")).append ("\r\n");
		sb.append (unnamed.A.F("")).append ("\r\n");
		sb.append (unnamed.A.F("")).append ("\r\n");
		sb.append (unnamed.A.F("")).append ("\r\n");
		sb.append (unnamed.A.F("")).append ("\r\n");
		sb.append (unnamed.A.F("")).append ("\r\n");
		sb.append (unnamed.A.F("")).append ("\r\n");
		sb.append (unnamed.A.F("")).append ("\r\n");
		sb.append (unnamed.A.F("")).append ("\r\n");
		sb.append (unnamed.A.F("")).append ("\r\n");
		sb.append (unnamed.A.F("")).append ("\r\n");
		sb.append (unnamed.A.F("")).append ("\r\n");
		sb.append (unnamed.A.F("")).append ("\r\n");
		sb.append (unnamed.A.F("")).append ("\r\n");
		sb.append (unnamed.A.F("")).append ("\r\n");
		sb.append (unnamed.A.F("")).append ("\r\n");
		sb.append (unnamed.A.F("")).append ("\r\n");
		sb.append (unnamed.A.F("")).append ("\r\n");
		sb.append (unnamed.A.F("")).append ("\r\n");
		sb.append (unnamed.A.F("")).append ("\r\n");
		sb.append (unnamed.A.F("")).append ("\r\n");
		sb.append (unnamed.A.F("")).append ("\r\n");
		sb.append (unnamed.A.F("")).append ("\r\n");
		this.createTableIfMissing (unnamed.A.F(""), sb.toString ());

		String ins2 = unnamed.A.F("");
		this.executeIfNoRows (unnamed.A.F(""), ins2);
		
		String ins3 = unnamed.A.F("");
		this.executeIfNoRows (unnamed.A.F(""), ins3);
		
		String ins4 = unnamed.A.F("");
		this.executeIfNoRows (unnamed.A.F(""), ins4);
	}
	
	private void createReportTables () {
		
		final Runnable r = new Runnable () {
			public void run () {
				createLogTables ();
			}
		};
		
		// Runs the import on its own thread, so createSchema returns without waiting for it.
		new Thread(r).start ();
	}

	/**
	 * Imports every matching file of the root directory into the database.
	 */
	protected void createLogTables () {
		Connection 		connection;
		
		try {
			connection = ConnectionPool.getInstance ().getConnection();
		} catch (SQLException sqlE) {
			PerfLog.log(PerfLog.ERROR, this, unnamed.A.F("")+sqlE.getMessage ());
			return;
		}
		
		try {
			File f;
			if ((f = new RootResource ().getRootDir ()) != null) {
				FileNameFilter	fileNameFilter = new FileNameFilter (); 
				fileNameFilter.addIncludeSuffix (unnamed.A.F(""));
				
				// All files share the one connection. If listFiles returns null, the loop throws
				// and the handler below logs it.
				for (File file : f.listFiles (fileNameFilter)) {
					this.importFile(file, connection);
				}
			}
		} catch (Throwable t) { 
			PerfLog.log(PerfLog.ERROR, this, unnamed.A.F("")+t.getMessage(), t);
		} finally {
			// Runs on every path after a connection was obtained, so the pooled connection is
			// returned even when an import fails.
			ConnectionPool.getInstance().releaseConnection (connection);
		}
	}
}
