/*
 * Loads rows through a JDBC connection into an in-memory list of Record objects and walks that
 * list with a position index. runQuery, or loadAll for the base query alone, replaces the list and
 * resets the position to 0. The move methods and current then read the list. addRecord inserts a
 * new row through a Record and appends it when the insert succeeds. Until a query has run the list
 * is null, so every move method returns false, current returns null and getCount returns -1.
 */
package com.velronia.wefmanager.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

import unnamed.StringDecoder;

public class RecordCursor {

	/**
	 * Null until runQuery runs; runQuery replaces it and addRecord appends to it.
	 */
	protected Vector<Record> rows;
	
	protected final boolean active = true;
	
	/**
	 * Index read by current; moveNext and movePrevious only step within 0 to size-1.
	 */
	protected int position;

	protected Connection connection;
	
	public Record current() {
		if (this.rows == null) 
			return null;
		
		return rows.elementAt(position);
	}
	 	
	
		/**
		 * Builds a Record on this cursor's connection and appends it only when assignAndInsert
		 * reports success; on a false result the list is left unchanged and false is returned.
		 */
		public boolean addRecord(Integer recId, Timestamp timeWritten, String eventId, String account
								, String domain, String wks, String tag, String source, String details
								, String description, String recRole, String logonType, Integer ipAddress
								, String message, String user, String processName, String resourceValues
								, Integer level, String category) throws SQLException {
			
				Record record = new Record(this.connection); 
				if (record.assignAndInsert(recId, timeWritten, eventId, account
						, domain, wks, tag, source, details
						, description, recRole, logonType, ipAddress
						, message, user, processName, resourceValues
						, level, category)	) {
					rows.addElement(record);
					return true;
				} 
				
				return false;
		}

	
	public boolean moveLast() {
		if (this.rows == null) 
			return false;
		
		// On an empty list this sets the position to -1.
		this.position = rows.size() - 1;
		return true;		
	}
	
	
	public int loadAll() throws SQLException {
		return runQuery("");
	}
	
	/**
	 * Runs the base query, with the where clause appended when it is not blank, and replaces rows
	 * with a new list holding one Record per result row; returns that count.
	 */
	public int runQuery(String whereClause) throws SQLException {
		
		String SQL = StringDecoder.decode("");
		Statement statement = null;
		ResultSet resultSet = null;
		
		// A whitespace-only clause counts as empty, so loadAll's empty string runs the base query
		// alone.
		if (whereClause.trim().length() > 0) {
			SQL += StringDecoder.decode("") + whereClause;
		}
		
		try {
			statement = connection.createStatement();
			
			resultSet = statement.executeQuery(SQL);
			// Starts with room for 100 rows and grows by 100 at a time.
			this.rows = new Vector<Record>(100, 100);
			
			Record record;
			while ( resultSet.next()) {
				record = new Record(connection);
				record.loadFromResultSet(resultSet);
				this.rows.addElement(record);
			}
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			// Statement and result set are closed whether or not the query throws; errors while
			// closing are ignored.
			try {
				if (statement != null) 
					statement.close();
				if (resultSet != null)
					resultSet.close();
			} catch (SQLException sqle) {}
		}
		
		this.position = 0;
		
		return rows.size();
	}
	
	/**
	 * -1 tells a cursor that never loaded apart from an empty result, which gives 0.
	 */
	public int getCount() {
		if (this.rows == null)
			return -1;
		else
			return rows.size();
	}
	
	

	public RecordCursor(Connection connection) {
		this.connection=connection;
	
	}


	public boolean movePrevious() {
		if (this.rows == null) 
			return false;

		if (this.position > 0) {
			this.position--;
			return true;
		} else {
			return false;
		}
	}


	public boolean moveNext() {
		if (this.rows == null) 
			return false;
		
		if (this.position<this.rows.size()-1) {
			this.position++;
			return true;
		} else {
			return false;
		}
	}


	public boolean moveFirst() {
		if (this.rows == null) 
			return false;
		
		this.position = 0;
		return true;
	}
}
