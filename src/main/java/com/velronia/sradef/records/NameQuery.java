/*
 * Runs SQL over the inherited connection in two ways: queryNames returns the first column of each
 * row as strings, and countRows loads REPORT_RECORD rows into a Vector of ReportRecord objects and
 * rewinds the shared position cursor. nextRecord and getRecord read the record at position without
 * moving it, while advance moves it on. countRows or queryAll must run first; until then
 * nextRecord returns null and getCount returns 0. execute and getCurrent pass through to the
 * inherited query and current.
 */
package com.velronia.sradef.records;

import com.velronia.license.log.PerfLog;
import com.velronia.sradef.build.ContentIncluder;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import unnamed.StringDecoder;

public class NameQuery extends RecordList3
{
	/**
	 * Ignores its argument and returns 0 in every case.
	 */
	public int count(String p_strIds) throws SQLException
	{
		return 0;
	}
	public List<String>	queryNames(String p_sql)
	{
		// The caller's text is passed through ContentIncluder.normalizeValue and placed between
		// two decoded fragments before it runs.
		p_sql = StringDecoder.decode("") + ContentIncluder.normalizeValue( p_sql ) + StringDecoder.decode("");
		try
		{
			Statement	stmt = connection.createStatement();
			ResultSet	rst	 = stmt.executeQuery( p_sql );
			
			List<String>	list = new ArrayList<String>();

			while( rst.next())
			{
				list.add( rst.getString( 1 ));
			}
			
			rst.close();
			stmt.close();
	
			// A query with no rows yields an empty list, not null.
			return list;
		}
		catch( SQLException E )
		{
			// Errors are logged and turned into null, so callers must tell null (failure) apart
			// from an empty list (no rows).
			PerfLog.log2( PerfLog.ERROR, this, E.getMessage(), E );
			return null;
		}
	}
	
	protected Vector<ReportRecord> records;

	/** Loads the page records that the where-portion selects; nextRecord() walks them */
	public int countRows(String p_where) throws SQLException
	{
		Statement stmt = connection.createStatement();
		try
		{
			ResultSet rst = stmt.executeQuery("SELECT * FROM REPORT_RECORD WHERE " + p_where);
			// The vector is replaced only once the query has run; if executeQuery throws, the
			// earlier records and position stay as they were.
			records = new Vector<ReportRecord>();
			while (rst.next())
			{
				ReportRecord r = new ReportRecord(connection);
				r.load(rst);
				records.addElement(r);
			}
			rst.close();
		}
		finally
		{
			stmt.close();
		}
		// Rewinds so that nextRecord returns the first loaded record.
		position = 0;
		return records.size();
	}

	public ReportRecord nextRecord()
	{
		return records == null || position >= records.size() ? null : records.elementAt(position);
	}

	public boolean advance()
	{
		// Increments even past the end; with 2 records, starting at 0, the first call returns true
		// and the second returns false.
		position++;
		return records != null && position < records.size();
	}

	public int queryAll() throws SQLException
	{
		return countRows("1 = 1");
	}

	public int getCount()
	{
		return records == null ? 0 : records.size();
	}

	public ReportRecord getRecord()
	{
		return nextRecord();
	}

	public int execute(String p_sql) throws SQLException
	{
		return query(p_sql);
	}

	public TableRecord getCurrent()
	{
		return current();
	}

	public NameQuery(Connection p_conn)
	{
		super(p_conn);
	}
}
