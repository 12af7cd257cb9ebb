/*
 * Adds JDBC persistence to the record fields. insert, update, delete and loadByKey each build
 * their statement text on first use, cache it in a field, bind values through a PreparedStatement
 * and report success as a boolean. Values are bound in one fixed order: key, name, createdAt,
 * notes, updatedAt, type, status, owner. update adds the previously stored key as a ninth
 * parameter. An instance made without a connection is read-only, and every database method returns
 * false for it.
 */
package com.velronia.sradef.records;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import unnamed.StringDecoder;

public class PersistentRecord extends BaseRecord {

	protected String updateSql;
	protected String insertSql;
	protected String deleteSql;
	protected Connection connection;
	
	/**
	 * True after the no-argument constructor; insert, update, delete and loadByKey then return
	 * false before touching the connection.
	 */
	protected boolean readOnly;
	/**
	 * Raised by a successful insert, update or loadByKey and lowered by delete.
	 */
	protected boolean saved;

	protected String selectSql=null;
	/**
	 * Joins decoded fragments into the select text; loadByKey binds a single parameter, the key,
	 * so the text must hold exactly one placeholder.
	 */
	protected String buildSelectSql() {
		StringBuffer query = new StringBuffer(512);
		query.append(StringDecoder.decode(""));
		query.append(StringDecoder.decode(""));
		query.append(StringDecoder.decode(""));
		return query.toString();
	}
	public boolean isSaved() {
		return saved;
	}
	
	/**
	 * The text must hold nine placeholders: the eight values in insert order, then the key that
	 * identifies the row to change.
	 */
	protected String buildUpdateSql() {
		StringBuffer query = new StringBuffer(512);
		query.append(StringDecoder.decode(""));
		query.append(StringDecoder.decode(""));
		query.append(StringDecoder.decode(""));
		return query.toString();
	}

	protected String buildDeleteSql() {
		StringBuffer query = new StringBuffer(512);
		query.append(StringDecoder.decode(""));
		query.append(StringDecoder.decode(""));
		return query.toString();
	}
	
	/**
	 * The text must hold eight placeholders matching the bind order in insert.
	 */
	protected String buildInsertSql() {
		StringBuffer query = new StringBuffer(512);
		query.append(StringDecoder.decode(""));
		query.append(StringDecoder.decode(""));
		query.append(StringDecoder.decode(""));
		return query.toString();
	}

	/**
	 * Without a connection the record is read-only and can only hold values.
	 */
	public PersistentRecord() {
		super();
		insertSql =null;
		updateSql =null;
		deleteSql=null;
		connection=null;
		readOnly=true;
		modified=false;
		saved=false;
	}
		
	public boolean insert() throws SQLException {
		
		if( readOnly ) {
			return false;
		}
		
		PreparedStatement ps = null;
		if( connection == null ) {
			return false;
		}
		
		try {
			if( insertSql == null ) {				
				insertSql = buildInsertSql();
			}
			
			ps = connection.prepareStatement( insertSql );
			
			// Null fields go through setNull with a SQL type so the driver sends a typed null;
			// notes uses CHAR where the other strings use VARCHAR.
			if( this.key == null ) {
				ps.setNull(1, Types.VARCHAR);
			} else {
				ps.setString(1, this.key);
			}
			
			if( this.name == null ) {
				ps.setNull(2, Types.VARCHAR);
			} else {
				ps.setString(2, this.name);
			}
			
			if( this.createdAt == null ) {
				ps.setNull(3, Types.TIMESTAMP);
			} else {
				ps.setTimestamp(3, this.createdAt);
			}
			
			if( this.notes == null ) {
				ps.setNull(4, Types.CHAR);
			} else {
				ps.setString(4, this.notes);
			}
			
			if( this.updatedAt == null ) {
				ps.setNull(5, Types.TIMESTAMP);
			} else {
				ps.setTimestamp(5, this.updatedAt);
			}
			
			if( this.type == null ) {
				ps.setNull(6, Types.VARCHAR);
			} else {
				ps.setString(6, this.type);
			}
			
			if( this.status == null ) {
				ps.setNull(7, Types.VARCHAR);
			} else {
				ps.setString(7, this.status);
			}
			
			if( this.owner == null ) {
				ps.setNull(8, Types.VARCHAR);
			} else {
				ps.setString(8, this.owner);
			}
			
			ps.executeUpdate();
			ps.close();
			// Records the stored key so a later update can still find this row after setKey
			// changes key.
			saved = true;
			modified = false;
			savedKey = this.key;
			
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if (ps != null)
					ps.close();
			} catch (SQLException e) {
			}
		}
		
		return true;
		
	}
	
	/**
	 * Reads each field by decoded column name and copies key to savedKey so the next update
	 * targets this row; saved and modified are not changed here.
	 */
	public void populate( ResultSet rs ) throws SQLException {

		this.key = rs.getString(StringDecoder.decode(""));
		this.savedKey = this.key;
		
		this.name = rs.getString(StringDecoder.decode(""));
		this.createdAt = rs.getTimestamp(StringDecoder.decode(""));
		this.notes = rs.getString(StringDecoder.decode(""));
		this.updatedAt = rs.getTimestamp(StringDecoder.decode(""));
		this.type = rs.getString(StringDecoder.decode(""));
		this.status = rs.getString(StringDecoder.decode(""));
		this.owner = rs.getString(StringDecoder.decode(""));
		
	}
	
	/**
	 * Example: for a row loaded with key A, then setKey("B"), B is bound as parameter 1 and A as
	 * parameter 9; afterwards savedKey is B, so the next update looks for B.
	 */
	public boolean update() throws SQLException {

		if( readOnly ) {
			return false;
		}
		
		PreparedStatement ps = null;
		if( connection == null ) {
			return false;
		}
		
		if( updateSql == null ) {
			updateSql = buildUpdateSql();
		}
	
		try {
			
			ps = connection.prepareStatement( updateSql );
			
			if( this.key == null ) {
				ps.setNull(1, Types.VARCHAR);
			} else {
				ps.setString(1, this.key);
			}
			
			if( this.name == null ) {
				ps.setNull(2, Types.VARCHAR);
			} else {
				ps.setString(2, this.name);
			}
			
			if( this.createdAt == null ) {
				ps.setNull(3, Types.TIMESTAMP);
			} else {
				ps.setTimestamp(3, this.createdAt);
			}
			
			if( this.notes == null ) {
				ps.setNull(4, Types.CHAR);
			} else {
				ps.setString(4, this.notes);
			}
			
			if( this.updatedAt == null ) {
				ps.setNull(5, Types.TIMESTAMP);
			} else {
				ps.setTimestamp(5, this.updatedAt);
			}
			
			if( this.type == null ) {
				ps.setNull(6, Types.VARCHAR);
			} else {
				ps.setString(6, this.type);
			}
			
			if( this.status == null ) {
				ps.setNull(7, Types.VARCHAR);
			} else {
				ps.setString(7, this.status);
			}
			
			if( this.owner == null ) {
				ps.setNull(8, Types.VARCHAR);
			} else {
				ps.setString(8, this.owner);
			}
			
			if( this.key == null ) {
				ps.setNull(9, Types.VARCHAR);
			} else {
				ps.setString(9, this.savedKey);
			}

			ps.executeUpdate();
			ps.close();		
			this.savedKey = this.key;
			modified = false;
			saved =true;
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if (ps != null)
					ps.close();
			} catch (SQLException e) {
			}
		}	
		return true;		
		
	}
	
	/**
	 * Assigns the fields directly, bypassing the setters, so modified is not raised, then stores
	 * them with insert; a read-only record keeps the new values but returns false.
	 */
	public boolean create(String keyValue, String nameValue, Timestamp createdAtValue, String notesValue, Timestamp updatedAtValue, String typeValue, String statusValue, String ownerValue ) throws SQLException {
		boolean success=false;
		this.key = keyValue;		
		this.name = nameValue;		
		this.createdAt = createdAtValue;		
		this.notes = notesValue;		
		this.updatedAt = updatedAtValue;		
		this.type = typeValue;		
		this.status = statusValue;		
		this.owner = ownerValue;		
		success = this.insert() ;
		return success;
	}
	
	/**
	 * Matches the row by the current key, not savedKey, and lowers only saved; field values and
	 * modified stay as they were.
	 */
	public boolean delete() throws SQLException{

		if( readOnly ) {
			return false;
		}
		
		PreparedStatement ps = null;
		if( connection == null ) {
			return false;
		}
		
		if( deleteSql == null ) {
			deleteSql = buildDeleteSql();
		}

		try {
			ps = connection.prepareStatement( deleteSql );
			
			if( this.key == null ) {
				ps.setNull(1, Types.VARCHAR);
			} else {
				ps.setString(1, this.key);
			}
			
			ps.executeUpdate();
			ps.close();
			saved = false;
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if (ps != null)
					ps.close();
			} catch (SQLException e) {
			}
		}
		
		return true; 
		
	}
	
	public boolean isModified() {
		return modified;
	}
	
	/**
	 * Binds keyValue and, if the query returns a row, fills the fields from the first row; the
	 * return value says whether a row was found.
	 */
	public boolean loadByKey(String keyValue) throws SQLException {

		if( readOnly ) {
			return false;
		}
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean retVal = false;
		if( connection == null ) {
			return false;
		}
		
		if( selectSql == null ) {
			selectSql = buildSelectSql();
		}
	
		try {
			
			ps = connection.prepareStatement( selectSql );
			
			if( keyValue == null ) {
				ps.setNull(1, Types.VARCHAR);
			} else {
				ps.setString(1, keyValue);
			}

			rs = ps.executeQuery();
			if( rs.next() ) {
				populate( rs );
				retVal = true;
			}
			
		} catch (SQLException e) {
			// A failed load lowers both flags before the exception propagates.
			saved = false;
			modified = false;
			throw e;
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (ps != null)
					ps.close();
			} catch (SQLException e) {
			}
		}		
		saved = true;
		modified = false;
		return retVal;
		
	}

	/**
	 * Supplying a connection makes the record writable; statement texts are still built lazily on
	 * first use.
	 */
	public PersistentRecord(Connection connection) {
		super();
		insertSql =null;
		updateSql =null;
		deleteSql=null;
		this.connection = connection;
		readOnly=false;
		modified=false;
		saved=false;
	}

}
