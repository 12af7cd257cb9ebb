/*
 * Maps a record's id, label, description and timestamp (fields inherited from RecordBean) to
 * database rows through JDBC prepared statements. The save, insert, delete and load methods each
 * return false at once when the record is read-only or has no connection. Otherwise they build
 * their SQL text through a protected build method on first use, cache it in a field, bind
 * parameters by position, run the statement and close it in a finally block. The persisted and
 * changed flags track whether the object mirrors a stored row: successful save, insert and load
 * set persisted and clear changed, and delete clears persisted.
 */
package com.velronia.sradef.records;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import unnamed.StringDecoder;

public class DatabaseRecord extends RecordBean
{
	/**
	 * Cached statement text for load; null until load first calls buildLoadSql, after which the
	 * same text is reused.
	 */
	protected String loadSql = null;

	/**
	 * Kept equal to recordId by populate, save and insert; insert binds it as its fourth
	 * parameter.
	 */
	protected Integer sequence;

	/**
	 * When true, save, insert, delete, load and store return false without touching the database;
	 * only the constructors set it.
	 */
	protected boolean readOnly;

	protected boolean persisted;

	/**
	 * May be null, in which case every database method returns false instead of throwing.
	 */
	protected Connection connection;

	protected String insertSql;

	protected String deleteSql;

	protected String updateSql = null;

	/**
	 * Reads the current row of resultSet without advancing it, so callers must call next() first,
	 * as load and RecordSet2.query do. JDBC getInt returns 0 for SQL NULL, so a null id column
	 * yields recordId 0 rather than null.
	 */
	public void populate(ResultSet resultSet) throws SQLException
	{
		this.recordId = new Integer(resultSet.getInt(StringDecoder.decode("")));

		this.sequence = this.recordId;

		this.label = resultSet.getString(StringDecoder.decode(""));

		this.description = resultSet.getString(StringDecoder.decode(""));

		this.timestamp = resultSet.getTimestamp(StringDecoder.decode(""));
	}

	/**
	 * Builds a writable record bound to the given connection, starting with changed and persisted
	 * both false.
	 */
	public DatabaseRecord(Connection connection)
	{
		super();

		this.insertSql = null;

		this.deleteSql = null;

		this.connection = connection;

		readOnly = false;

		changed = false;

		persisted = false;
	}

	public boolean isPersisted()
	{
		return(persisted);
	}

	/**
	 * Joins three decoded fragments; save binds three parameters to the result, label, description
	 * and timestamp in that order.
	 */
	protected String buildUpdateSql()
	{
		StringBuffer buf = new StringBuffer(512);

		buf.append(StringDecoder.decode(""));

		buf.append(StringDecoder.decode(""));

		buf.append(StringDecoder.decode(""));

		return(buf.toString());
	}

	/**
	 * Binds recordId as the only parameter, or SQL NULL when it is unset.
	 */
	public boolean delete() throws SQLException
	{
		if (readOnly)
		{
			return(false);
		}

		PreparedStatement ps = null;

		if (connection == null)
		{
			return(false);
		}

		if (deleteSql == null)
		{
			deleteSql = buildDeleteSql();
		}

		try
		{
			ps = connection.prepareStatement(deleteSql);

			if ( this.recordId == null )
			{
				ps.setNull(1,java.sql.Types.INTEGER);
			}
			else
			{
				ps.setInt(1,this.recordId.intValue());
			}

			ps.executeUpdate();

			ps.close();

			persisted = false;
		}
		catch(SQLException ex)
		{
			// Rethrowing here leaves persisted unchanged, because the flag is only cleared after
			// executeUpdate succeeds.
			throw ex;
		}
		finally
		{
			try
			{
				if (ps != null)
				{
					ps.close();
				}
			}
			catch(SQLException ex)
			{}
		}
		return (true);
	}

	/**
	 * The resulting statement takes one parameter, the id that load binds.
	 */
	protected String buildLoadSql()
	{
		StringBuffer buf = new StringBuffer(512);

		buf.append(StringDecoder.decode(""));

		buf.append(StringDecoder.decode(""));

		buf.append(StringDecoder.decode(""));

		return(buf.toString());
	}

	/**
	 * Runs the update and the read-back of the row key in one transaction: auto-commit is switched
	 * off, both steps run, then commit and auto-commit is restored. On SQLException it rolls back
	 * and restores auto-commit before rethrowing.
	 */
	public boolean save() throws SQLException
	{
		if (readOnly)
		{
			return(false);
		}

		PreparedStatement ps = null;

		if (connection == null)
		{
			return(false);
		}

		try
		{

			// With auto-commit off, the update and the key query commit or roll back together.
			connection.setAutoCommit(false);

			if (updateSql == null)
			{
				updateSql = buildUpdateSql();
			}

			ps = connection.prepareStatement(updateSql);

			if (this.label == null)
			{
				ps.setNull(1, java.sql.Types.VARCHAR);
			}
			else
			{
				ps.setString(1, this.label);
			}

			if (this.description == null)
			{
				ps.setNull(2, java.sql.Types.VARCHAR);
			}
			else
			{
				ps.setString(2, this.description);
			}

			if (this.timestamp == null)
			{
				ps.setNull(3, java.sql.Types.TIMESTAMP);
			}
			else
			{
				ps.setTimestamp(3, this.timestamp);
			}

			ps.executeUpdate();

			ps.close();

			persisted = true;

			changed = false;

			// Read back the key the database assigned to the new row
			String sql = StringDecoder.decode("");

			Statement s = connection.createStatement();

			ResultSet results = s.executeQuery(sql);

			// If the key query returns no row, recordId keeps its previous value.
			if (results.next())
			{
				this.recordId = new Integer(results.getInt(1));
			}

			results.close();

			s.close();

			// Keeps sequence equal to the refreshed id so a later insert binds the same value.
			this.sequence = this.recordId;

			connection.commit();

			connection.setAutoCommit(true);

		}
		catch(SQLException ex)
		{
			connection.rollback();

			connection.setAutoCommit(true);

			throw ex;
		}
		finally
		{
			try
			{
				if (ps != null)
				{
					ps.close();
				}
			}
			catch(SQLException ex)
			{}
		}
		return (true);
	}

	/**
	 * Read-only record with no connection, so every database method returns false on it.
	 */
	public DatabaseRecord()
	{
		super();

		this.insertSql = null;

		this.deleteSql = null;

		this.connection = null;

		readOnly = true;

		changed = false;

		persisted = false;
	}

	/**
	 * Binds label, description, timestamp and then the id at position 4, matching buildInsertSql.
	 * Unlike save it sets no transaction boundary and runs under the connection's current
	 * auto-commit mode.
	 */
	public boolean insert() throws SQLException
	{
		if (readOnly)
		{
			return(false);
		}

		PreparedStatement ps = null;

		if (connection == null)
		{
			return(false);
		}

		if (insertSql == null)
		{
			insertSql = buildInsertSql();
		}

		try
		{
			ps = connection.prepareStatement(insertSql);

			if (this.label == null)
			{
				ps.setNull(1, java.sql.Types.VARCHAR);
			}
			else
			{
				ps.setString(1, this.label);
			}

			if (this.description == null)
			{
				ps.setNull(2, java.sql.Types.VARCHAR);
			}
			else
			{
				ps.setString(2, this.description);
			}

			if (this.timestamp == null)
			{
				ps.setNull(3, java.sql.Types.TIMESTAMP);
			}
			else
			{
				ps.setTimestamp(3, this.timestamp);
			}

			// The test is on recordId while the bound value is sequence; populate, save and insert
			// each set sequence from recordId.
			if (this.recordId == null)
			{
				ps.setNull(4, java.sql.Types.INTEGER);
			}
			else
			{
				ps.setInt(4, this.sequence.intValue());
			}

			ps.executeUpdate();

			ps.close();

		}
		catch(SQLException ex)
		{
			throw ex;
		}
		finally
		{
			try
			{
				if (ps != null)
				{
					ps.close();
				}
			}
			catch(SQLException ex)
			{}
		}

		// These updates come after the try block, so a thrown SQLException leaves sequence,
		// persisted and changed as they were.
		this.sequence = this.recordId;

		persisted = true;

		changed = false;

		return (true);
	}

	/**
	 * Looks up a row by the given id and copies it in through populate when one exists. Only the
	 * first row returned is used, and a null id is bound as SQL NULL. Returns true when a row was
	 * found and false when none matched, in which case the fields keep their values.
	 */
	public boolean load(Integer recordId) throws SQLException
	{
		if (readOnly)
		{
			return(false);
		}

		boolean returnValue = false;

		PreparedStatement ps = null;

		ResultSet resultSet = null;

		if (connection == null)
		{
			return(false);
		}

		if (loadSql == null)
		{
			loadSql = buildLoadSql();
		}

		try
		{

			ps = connection.prepareStatement(loadSql);

			if (recordId == null)
			{
				ps.setNull(1, java.sql.Types.INTEGER);
			}
			else
			{
				ps.setInt(1, recordId.intValue());
			}

			resultSet = ps.executeQuery();

			if (resultSet.next())
			{
				populate(resultSet);

				returnValue = true;

			}
			else
			{
				returnValue = false;
			}

		}
		catch(SQLException ex)
		{
			// On failure both flags are cleared before the exception propagates, and the
			// assignments below are skipped.
			persisted = false;

			changed = false;

			throw ex;
		}
		finally
		{
			try
			{
				if (resultSet != null)
				{
					resultSet.close();
				}

				if (ps != null)
				{
					ps.close();
				}
			}
			catch(SQLException ex)
			{}
		}

		// Reached whenever the query completes, whether or not a row matched.
		persisted = true;

		changed = false;

		return (returnValue);
	}

	/**
	 * Assigns the three fields and then delegates to save. The fields stay assigned even when save
	 * returns false because the record is read-only or has no connection.
	 */
	public boolean store(String label,String description,Timestamp timestamp)
			throws SQLException
	{
		this.label = label;

		this.description = description;

		this.timestamp = timestamp;

		return(save());

	}

	/**
	 * Joins three decoded fragments into a statement with four parameters in the order insert
	 * binds them.
	 */
	protected String buildInsertSql()
	{
		StringBuffer buf = new StringBuffer(512);

		buf.append(StringDecoder.decode(""));

		buf.append(StringDecoder.decode(""));

		buf.append(StringDecoder.decode(""));

		return(buf.toString());
	}

	/**
	 * Save, insert and load clear this flag, and the constructors initialise it to false.
	 */
	@Override
	public boolean isChanged()
	{
		return(changed);
	}

	/**
	 * The resulting statement takes one parameter, the id that delete binds.
	 */
	protected String buildDeleteSql()
	{
		StringBuffer buf = new StringBuffer(512);

		buf.append(StringDecoder.decode(""));

		buf.append(StringDecoder.decode(""));

		return(buf.toString());
	}
}
