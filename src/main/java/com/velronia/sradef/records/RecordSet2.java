/*
 * Keeps an in-memory list of TimestampedRecord objects read through one connection, with a cursor
 * index for navigation. A query builds its statement from decoded SQL, appends the caller's where
 * clause when it is not blank, binds the values as strings in order, and replaces the list with
 * the rows read. It then resets the cursor to 0, and loadAll runs the same query with no clause.
 * Until a query completes, rows is null and the move methods return false, getCurrent returns null
 * and getCount returns -1.
 */
package com.velronia.sradef.records;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Vector;

import unnamed.StringDecoder;

public class RecordSet2 
{
	
	public boolean moveFirst()
	{
		if ( rows == null)
			return(false);
		cursor = 0;
		return(true);
	}
	
	/**
	 * Null until the first successful query, which replaces it with a new list each time.
	 */
	protected Vector rows;

	protected Connection connection;

	/**
	 * Index into rows, reset to 0 by query and moveFirst.
	 */
	protected int cursor;

	protected final boolean enabled = true;

	public boolean movePrevious()
	{
		if ( rows == null )
			return(false);
		if ( cursor > 0 )
		{
			cursor --;
			return(true);
		}
		else
			return(false);
	}

	/**
	 * Writes the new record through TimestampedRecord.store and appends it to rows only when that
	 * call returns true.
	 */
	public boolean addRecord(String label,String description,Timestamp timestamp) throws SQLException
	{
		TimestampedRecord record = new TimestampedRecord(connection);
		if ( record.store(label,description,timestamp) )
		{
			rows.addElement(record);
			return(true);
		}
		else
		{
			return(false);
		}
	}


	/**
	 * Binds values to placeholders 1 through values.length with setString, so the where clause
	 * must contain exactly that many placeholders. If preparing or executing the statement fails,
	 * rows and cursor keep their previous state.
	 */
	public int query(String wherePortion, String... values) throws SQLException
	{
		PreparedStatement statement = null;

		ResultSet results = null;

		String sql = StringDecoder.decode("");

		// A clause of only spaces trims to length 0, so nothing is appended and the query reads
		// every row.
		if ( wherePortion.trim().length() > 0 )
		{
			sql += StringDecoder.decode("");

			sql += wherePortion;
		}

		try
		{
			statement = connection.prepareStatement(sql);
			for (int i = 0; i < values.length; i++)
				statement.setString(i + 1, values[i]);

			results = statement.executeQuery();

			// Starts with room for 100 rows and grows in steps of 100.
			rows = new Vector(100,100);

			while(results.next())
			{
				TimestampedRecord r = new TimestampedRecord(connection);

				r.populate(results);

				rows.addElement(r);
			}
		}
		catch(SQLException e)
		{
			throw e;
		}
		finally
		{
			try
			{
				if (statement != null)
				{
					statement.close();
				}
				if (results != null)
				{
					results.close(); 
				}
			}
			catch(SQLException e)
			{}
		}

		cursor = 0;

		return(rows.size());

	}

	public int loadAll() throws SQLException
	{
		return(query(""));

	}

	public boolean moveNext()
	{
		if ( rows == null )
			return(false);
		// With 3 rows, cursor 1 advances to 2 and returns true, while cursor 2 stays put and
		// returns false.
		if ( cursor < rows.size() - 1 )
		{
			cursor ++;
			return(true);
		}
		else
			return(false);
	}


	public boolean moveLast()
	{
		if ( rows == null )
			return(false);
		cursor = rows.size() - 1;
		return(true);
	}

	public TimestampedRecord getCurrent()
	{
		if ( rows == null )
			return(null);
		return(( TimestampedRecord ) rows.elementAt(cursor));
	}

	public RecordSet2(Connection connection)
	{
		super();
		this.connection = connection;
	}

	/**
	 * Returns -1 before any query, to tell that case apart from a query that found no rows (0).
	 */
	public int getCount()
	{
		if ( rows == null )
			return(-1);
		return(rows.size());
	}

}
