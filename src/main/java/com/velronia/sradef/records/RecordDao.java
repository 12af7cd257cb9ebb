/*
 * Maps one row (name, type id, value, owner id, description, data) to JDBC find, insert, update
 * and delete calls on the connection given at construction. The database methods return false
 * without touching the database when the object is in-memory or has no connection. Each SQL text
 * is built on first use and cached in a field. Parameters are bound by position, so each build
 * method's placeholders must follow the binding order in its matching method. The saved and dirty
 * flags track whether the object reflects a stored row, and originalId keeps the key the row was
 * loaded or inserted under.
 */
package com.velronia.sradef.records;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import unnamed.StringDecoder;

public class RecordDao extends Options {

	protected String deleteSql;
	/**
	 * True only for the no-argument constructor; every database method checks it first and returns
	 * false.
	 */
	protected boolean isInMemory;
	protected Connection connection; // Database connection to be used for this transaction
	protected String findSql 	= null;
	protected boolean saved;
	protected String updateSql;  // Update Sql statement
	protected String insertSql 	= null;
	
	@Override
	public boolean isDirty() {
		return dirty;
	}

	public void loadFromResultSet(ResultSet rs)
	throws SQLException {
		// JDBC getInt yields 0 for SQL NULL, so empty id, typeId and ownerId columns come back as
		// 0 rather than null.
		id = new Integer(rs.getInt(StringDecoder.decode("")));
		// Keeps the key the row was loaded under, which updateRecord binds as its last parameter
		// even if id is changed later.
		originalId=id;
		name=rs.getString(StringDecoder.decode(""));
		typeId=new Integer(rs.getInt(StringDecoder.decode("")));
		value=rs.getString(StringDecoder.decode(""));
		ownerId=new Integer(rs.getInt(StringDecoder.decode("")));
		description=rs.getString(StringDecoder.decode(""));
		data=rs.getString(StringDecoder.decode(""));
	}
	
	public boolean insertRecord() throws SQLException {

		if (this.isInMemory) {
			return false;
		}

		ResultSet rs = null;
		PreparedStatement ps = null; // Prepared Statement
		Statement stmt = null; // Statement -- for generated keys

		Connection conn = this.connection;
		if (conn == null) {
			return false;
		}

		try {
			// Auto-commit is turned off so the insert and the key lookup below run in one
			// transaction; both the success path and the SQLException path switch it back on.
			conn.setAutoCommit(false);

			// Create the sql statement
			if(insertSql == null) {
				this.insertSql= this.buildInsertSql();
			}

			ps = conn.prepareStatement(this.insertSql);

			// Parameters are bound in the order name, typeId, value, ownerId, description, data,
			// with a null field bound as typed SQL NULL, so the insert text must have six
			// placeholders in that order.
			int itemcount = 0;

			if(this.name == null) {
				ps.setNull(++itemcount, java.sql.Types.VARCHAR); //varchar
			}
			else {
				ps.setString(++itemcount, this.name);
			}

			if(this.typeId == null) {
				ps.setNull(++itemcount, java.sql.Types.INTEGER); //integer
			}
			else {
				ps.setInt(++itemcount, this.typeId.intValue());
			}

			if(this.value == null) {
				ps.setNull(++itemcount, java.sql.Types.VARCHAR); //varchar
			}
			else {
				ps.setString(++itemcount, this.value);
			}

			if(this.ownerId == null) {
				ps.setNull(++itemcount, java.sql.Types.INTEGER); //integer
			}
			else {
				ps.setInt(++itemcount, this.ownerId.intValue());
			}

			if(this.description == null) {
				ps.setNull(++itemcount, java.sql.Types.VARCHAR); //varchar
			}
			else {
				ps.setString(++itemcount, this.description);
			}

			if(this.data == null) {
				ps.setNull(++itemcount, java.sql.Types.VARCHAR); //varchar
			}
			else {
				ps.setString(++itemcount, this.data);
			}

			ps.executeUpdate();
			ps.close();

			this.saved = true;
			this.dirty = false;

			// Read the generated key
			String sql = StringDecoder.decode("");
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			// Only the first row of the key query is read; if it returns no rows, id keeps its
			// previous value.
			while (rs.next()){
				this.id = new Integer(rs.getInt(1));
				break;
			}
			rs.close();
			stmt.close();

			this.originalId = this.id;
			conn.commit();
			conn.setAutoCommit(true);

		} catch (SQLException e) {
			// Any failure undoes the partial insert, restores auto-commit and rethrows, so callers
			// see the SQLException rather than a false return.
			conn.rollback();
			conn.setAutoCommit(true);
			throw e;
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException ignore) { }
		}
		return true;
	}

	public boolean findById(Integer val) throws SQLException {

		if (this.isInMemory) {
			return false;
		}

		ResultSet rs = null;
		PreparedStatement ps = null;
		boolean ret = false;
		Connection conn = this.connection;
		if (conn == null) {
			return false;
		}

		if (findSql == null) {
			this.findSql = this.buildFindSql();
		}

		try {
			ps = conn.prepareStatement(this.findSql);

			if(val == null) {
				ps.setNull(1, java.sql.Types.INTEGER);
			}
			else {
				ps.setInt(1, val.intValue());
			}
			rs = ps.executeQuery();
			// Only the first matching row is loaded; if none match, the fields keep their old
			// values and the method returns false.
			while (rs.next()) {
				this.loadFromResultSet(rs);
				ret = true;
				break;
			}
		} catch (SQLException e) {
			this.saved = false;
			this.dirty = false;
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException ignore) { }
		}
		// Reached whether or not a row was found, so saved is true even when the return value is
		// false.
		this.saved = true;
		this.dirty = false;
		return ret;
	}

	public boolean updateRecord() throws SQLException {

		if (this.isInMemory) {
			return false;
		}

		PreparedStatement ps = null;

		Connection conn = this.connection;
		if (conn == null) {
			return false;
		}

		if (updateSql == null) {
			updateSql= this.buildUpdateSql();
		}

		// Seven parameters: the six data fields in insert order, then the key, so the update text
		// needs its key placeholder last.
		int itemcount = 0;
		try {
			ps = conn.prepareStatement(updateSql);

			if(name == null) {
				ps.setNull(++itemcount, java.sql.Types.VARCHAR);
			}
			else {
				ps.setString(++itemcount, name);
			}

			if(typeId == null) {
				ps.setNull(++itemcount, java.sql.Types.INTEGER);
			}
			else {
				ps.setInt(++itemcount, typeId);
			}

			if(value == null) {
				ps.setNull(++itemcount, java.sql.Types.VARCHAR);
			}
			else {
				ps.setString(++itemcount, value);
			}

			if(ownerId == null) {
				ps.setNull(++itemcount, java.sql.Types.INTEGER);
			}
			else {
				ps.setInt(++itemcount, ownerId);
			}

			if(description == null) {
				ps.setNull(++itemcount, java.sql.Types.VARCHAR);
			}
			else {
				ps.setString(++itemcount, description);
			}

			if(data == null) {
				ps.setNull(++itemcount, java.sql.Types.VARCHAR);
			}
			else {
				ps.setString(++itemcount, data);
			}

			// The null check is on id, but the value bound is originalId, so the row targeted is
			// the one under the key it was loaded or inserted with.
			if(id == null) {
				ps.setNull(++itemcount, java.sql.Types.INTEGER);
			}
			else {
				ps.setInt(++itemcount, originalId);
			}

			// There is no explicit transaction here, so the statement follows the connection's
			// current auto-commit setting.
			ps.executeUpdate();
			ps.close();
		}
		catch(SQLException sqe) {
			throw sqe;
		}
		finally {
			try {
				if(ps != null) {ps.close();}
			}
			catch(SQLException ignore) {}
		}

		this.originalId = this.id;
		this.saved = true;
		this.dirty = false;

		return true;
	}

	public boolean deleteRecord() throws SQLException {

		if (this.isInMemory) {
			return false;
		}

		PreparedStatement ps = null;
		Connection conn = this.connection;
		if (conn == null) {
			return false;
		}

		if (deleteSql == null) {
			deleteSql= this.buildDeleteSql();
		}

		int itemcount = 0;
		try {
			ps = conn.prepareStatement(deleteSql);

			// Unlike updateRecord, the delete binds the current id, not originalId.
			if(this.id == null) {
				ps.setNull(++itemcount, java.sql.Types.INTEGER); //integer
			}
			else {
				ps.setInt(++itemcount, this.id.intValue());
			}

			ps.executeUpdate();
			ps.close();
		}
		catch(SQLException sqe) {
			throw sqe;
		}
		finally {
			try {
				if(ps != null) {ps.close();}
			}
			catch(SQLException ignore) {}
		}

		// Only saved is cleared; dirty and the field values stay as they were.
		this.saved = false;
		return true;
	}

	/**
	 * Concatenates three decoded fragments into the insert text, whose placeholders must match the
	 * six bindings in insertRecord.
	 */
	protected String buildInsertSql() {
		StringBuffer sb = new StringBuffer(512);
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		return sb.toString();
	}

	protected String buildDeleteSql() {
		StringBuffer sb = new StringBuffer(512);
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		return sb.toString();
	}

	protected String buildFindSql() {
		StringBuffer sb = new StringBuffer(512);
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		return sb.toString();
				
	}

	/**
	 * The resulting statement must take seven parameters, the last being the key bound in
	 * updateRecord.
	 */
	protected String buildUpdateSql() {
		StringBuffer sb = new StringBuffer(512);
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		return sb.toString();
	}

	public boolean isSaved() {
		return saved;
	}

	/**
	 * Sets all six data fields and stores them as a new row. The result is insertRecord's, so it
	 * is false for an in-memory object or a missing connection.
	 */
	public boolean populate(String name, Integer typeId,
			String value,Integer ownerId, String description, String data)
	throws SQLException {
		this.name = name;
		this.typeId = typeId;
		this.value = value;
		this.ownerId = ownerId;
		this.description = description;
		this.data = data;

		return insertRecord();

	}
	public RecordDao(Connection conn) {
		updateSql = null;
		deleteSql = null;
		connection = conn;
		isInMemory = false;
		dirty = false;
		saved = false;
	}

	public RecordDao() {
		updateSql = null;
		deleteSql = null;
		connection = null;
		isInMemory = true;
		dirty = false;
		saved = false;
	}

}
