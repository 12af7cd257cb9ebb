/*
 * Loads ShareTicket records through a shared connection into an in-memory list and walks them with
 * a cursor index. query or loadAll must run first: until then rows is null, every move returns
 * false, current returns null and size returns -1. add creates, inserts and appends a new record.
 */
package com.velronia.sradef.records;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

import unnamed.StringDecoder;

public class RecordSet {
	
	/**
	 * Index into rows used by current; query resets it to 0.
	 */
	protected int position;
	protected Vector<ShareTicket> rows;
	protected Connection connection;
	protected final boolean eager=true;
	
	/**
	 * Stops at the last index: with three rows and position 2 it returns false and leaves position
	 * unchanged.
	 */
	public boolean moveNext() {
		if( rows == null ) {
			return false;
		}
		if( position >= rows.size() - 1 ) {
			return false;
		}
		position++;
		return true;
	}
	
	public int loadAll( ) throws SQLException {
		return query("");
	}
	
	public ShareTicket current( ) {
		if( rows == null ) {
			return null;
		}
		return rows.elementAt(position);
	}
	
	public RecordSet(Connection connection) {
		super();
		this.connection = connection;
	}
	
	public boolean movePrevious() {
		if( rows == null ) {
			return false;
		}
		if( position <= 0 ) {
			return false;
		}
		position--;
		return true;	
	}
	
	public boolean add(String keyValue, String nameValue, Timestamp createdAtValue, String notesValue, Timestamp updatedAtValue, String typeValue, String statusValue, String ownerValue ) throws SQLException {
		boolean success=false;
		ShareTicket record = new ShareTicket(connection);
		success = record.create(keyValue, nameValue, createdAtValue, notesValue, updatedAtValue, typeValue, statusValue, ownerValue) ;
		if( success) {
			rows.addElement(record);
		}
		return success;
	}
	
	public int size() {
		if( rows == null ) {
			return -1;
		}
		return rows.size();
	}
	
	public boolean moveFirst() {
		if( rows == null ) {
			return false;
		}
		
		position = 0;
		return true;
	}
	
	
	/**
	 * Appends the clause after a decoded fragment only when it is not blank; trim is called on it,
	 * so a null clause throws. Returns the number of rows read.
	 */
	public int query(String whereClause ) throws SQLException {
		
		Statement statement = null;
		ResultSet rs = null;
		String query = StringDecoder.decode("");
		if( whereClause.trim().length() > 0 ) {
			query += StringDecoder.decode("") + whereClause;
		}
		try {

			statement = connection.createStatement();
			rs = statement.executeQuery(query);
			// The list is replaced only after the query has run, so a failed query keeps the
			// previous rows and position.
			rows = new Vector<ShareTicket>( 100, 100 );
			while (rs.next()) {
				ShareTicket record = new ShareTicket( connection );
				record.populate( rs );
				rows.addElement(record);
			}
		} catch (SQLException ex) {
			throw ex;
		} finally {
			try {
				if (statement != null)
					statement.close();
				if (rs != null)
					rs.close();
			} catch (SQLException ex) {
			} 
		}		
		position=0;
		return rows.size();
	}
	
	public boolean moveLast() {
		if( rows == null ) {
			return false;
		}
		
		// On an empty list this sets position to -1.
		position = rows.size() -1;
		return true;
	}
	
}
