/*
 * Maps one database row onto the inherited fields rank, author, title, description, pages and
 * createdAt, and reads, inserts, updates or deletes that row through prepared statements. Each
 * statement's SQL is built on first use and cached in the matching sql field. An instance made
 * without a connection is disabled, and every operation then returns false. persisted records
 * whether the fields are known to match a stored row, and modified is cleared after each
 * successful read or write. insert runs inside a transaction so that the new row and its key
 * lookup commit together.
 */
package com.velronia.sradef.records;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import unnamed.StringDecoder;

public class SraRecord extends TrackedRecord
{
	/**
	 * All statements run on this connection; when it is null, loadById, insert, update and delete
	 * return false before touching the database.
	 */
	protected Connection							connection 			= null;
	protected boolean 								disabled;

	protected boolean persisted;
	protected String							insertSql				= null;
	protected String							selectSql				= null;
	protected String							updateSql				= null;
	protected String							deleteSql 			= null;

	/**
	 * The select statement takes one parameter, the id bound in loadById.
	 */
	protected String buildSelectSql()
	{
		StringBuffer sbSQLStmt = new StringBuffer(512);
		sbSQLStmt.append(StringDecoder.decode("")); 
		sbSQLStmt.append(StringDecoder.decode("")); 
		sbSQLStmt.append(StringDecoder.decode(""));
		return sbSQLStmt.toString();
	}

	/**
	 * The insert statement takes five parameters in the order author, title, description, pages,
	 * createdAt, matching the binding in insert.
	 */
	protected String buildInsertSql()
	{
		StringBuffer sbSQLStmt = new StringBuffer(512);
		sbSQLStmt.append(StringDecoder.decode(""));
		sbSQLStmt.append(StringDecoder.decode(""));
		sbSQLStmt.append(StringDecoder.decode("")); 
		return sbSQLStmt.toString();
	}

	/**
	 * The update statement takes six parameters: the five insert values in the same order, then
	 * the key.
	 */
	protected String buildUpdateSql()
	{
		StringBuffer sbSQLStmt = new StringBuffer(512);
		sbSQLStmt.append(StringDecoder.decode(""));
		sbSQLStmt.append(StringDecoder.decode(""));
		sbSQLStmt.append(StringDecoder.decode("")); 
		return sbSQLStmt.toString();
	}

	/**
	 * The delete statement takes one parameter, the key.
	 */
	protected String buildDeleteSql()
	{
		StringBuffer sbSQLStmt = new StringBuffer(512);
		sbSQLStmt.append(StringDecoder.decode(""));
		sbSQLStmt.append(StringDecoder.decode(""));
		return sbSQLStmt.toString();
	}

	/**
	 * Column names come from decoded strings. getInt returns 0 for SQL NULL, so a NULL key or page
	 * count becomes 0, not null. position is kept equal to rank.
	 */
	public void loadFromResultSet(ResultSet p_rst) throws SQLException
	{
		rank = new Integer( p_rst.getInt(StringDecoder.decode("")));
		
		position = rank;
		
		author = p_rst.getString(StringDecoder.decode("")); 
		
		title = p_rst.getString(StringDecoder.decode("")); 
		
		description = p_rst.getString(StringDecoder.decode("")); 
		
		pages = new Integer( p_rst.getInt(StringDecoder.decode("")));
		
		createdAt = p_rst.getTimestamp(StringDecoder.decode("")); 
		
	}

	@Override
	public boolean isModified()
	{
		return this.modified;
	}

	public boolean isPersisted()
	{
		return this.persisted;
	}

	/**
	 * Only the first matching row is loaded. If no row matches, the fields keep their earlier
	 * values but persisted becomes false. On a database error both flags are cleared and the
	 * exception is rethrown.
	 */
	public boolean loadById(Integer p_id) throws SQLException
	{
		if (disabled)
			return false;

		boolean bFound = false;

		PreparedStatement stmt = null;
		ResultSet rst = null;

		if (this.connection == null)
		{
			return bFound;
		}
		
		if (this.selectSql == null)
		{
			this.selectSql = buildSelectSql();
		}

		try
		{
			stmt = this.connection.prepareStatement(this.selectSql);

			// /////////////////////////////////
			// Bind IDS
			// /////////////////////////////////
			if( p_id == null )
				stmt.setNull( 1, java.sql.Types.INTEGER );
			else
				stmt.setInt (1, p_id.intValue());

			// A null id is bound as SQL NULL, and the query still runs.
			rst = stmt.executeQuery();

			if (rst.next())
			{
				this.loadFromResultSet(rst);
				bFound = true;
			}
		}
		catch (SQLException e)
		{
			this.persisted = false;
			this.modified = false; 
			throw e;
		}
		finally
		{
			try
			{
				if (rst != null)
				{
					rst.close();
				}
				if (stmt != null)
				{
					stmt.close();
				}
			}
			catch (SQLException e2)
			{
			}
		}
		this.persisted = bFound;
		this.modified = false; 
		return bFound;
	}

	/**
	 * With no connection the record is disabled, so every database operation returns false.
	 */
	public SraRecord()
	{
		this.connection = null;
		this.disabled = true; 
		this.modified = false;
		this.persisted = false; 
	}

	public SraRecord( Connection p_conn)
	{
		this.connection = p_conn;
		this.disabled = false; 
		this.modified = false;
		this.persisted = false;
	}

	/**
	 * The fields are overwritten before insert runs, so they keep the new values even if the
	 * insert fails.
	 */
	public boolean assignAndInsert(
		String			p_author,
		String			p_title,
		String			p_description,
		Integer			p_pages,
		Timestamp			p_createdAt
	) 
			throws SQLException
	{
		this.author							=  p_author; 
		this.title							=  p_title; 
		this.description							=  p_description; 
		this.pages							=  p_pages; 
		this.createdAt							=  p_createdAt; 
		return insert();
	}

	public boolean insert() throws SQLException
	{
		if (this.disabled)
			return false;

		PreparedStatement stmt = null;

		if (this.connection == null)
			return false;

		try
		{
			// Auto-commit is turned off so the insert and the key lookup that follows commit or
			// roll back together.
			this.connection.setAutoCommit(false);

			if (insertSql == null)
				insertSql = buildInsertSql();

			stmt = this.connection.prepareStatement(insertSql);

			if( author == null )
				stmt.setNull( 1, java.sql.Types.VARCHAR );
			else
				stmt.setString (1, author);
			
			if( title == null )
				stmt.setNull( 2, java.sql.Types.VARCHAR );
			else
				stmt.setString (2, title);
			
			if( description == null )
				stmt.setNull( 3, java.sql.Types.VARCHAR );
			else
				stmt.setString (3, description);
			
			if( pages == null )
				stmt.setNull( 4, java.sql.Types.INTEGER );
			else
				stmt.setInt (4, pages.intValue());
			
			if( createdAt == null )
				stmt.setNull( 5, java.sql.Types.TIMESTAMP );
			else
				stmt.setTimestamp (5, createdAt);
			
			stmt.executeUpdate(); 
			// Closed here and again in finally; closing a statement a second time has no effect.
			stmt.close();

			this.persisted = true;
			this.modified = false; 

			// /////////////////////////////////////////////////////////////////////////////////////////////////////////
			// Now, lets query to determine the pk inserted.
			// /////////////////////////////////////////////////////////////////////////////////////////////////////////
			String sqlStr = StringDecoder.decode("");
			Statement stat2 = this.connection.createStatement();
			ResultSet resultSet = stat2.executeQuery(sqlStr);

			if (resultSet.next())
			{
				// The generated key is read from the first column. If the lookup returns no row,
				// rank keeps its earlier value.
				rank = new Integer(resultSet.getInt(1));
			}
			resultSet.close();
			stat2.close();
			position = rank;
			this.connection.commit();
			this.connection.setAutoCommit(true);
		}
		catch (SQLException e)
		{
			// Auto-commit is restored before rethrowing, so later work on the same connection is
			// not left inside an open transaction.
			this.connection.rollback();
			this.connection.setAutoCommit(true);
			throw e;
		}
		finally
		{
			try
			{
				if (stmt != null)
				{
					stmt.close();
				}
			}
			catch (SQLException e2)
			{
			}
		}

		return true;
	}

	public boolean update() throws SQLException
	{
		if (this.disabled)
			return false;

		PreparedStatement stmt = null;

		if (this.connection == null)
			return false;
		if (this.updateSql == null)
			this.updateSql = buildUpdateSql();

		try
		{
			stmt = this.connection.prepareStatement(this.updateSql);

			if( author == null )
				stmt.setNull( 1, java.sql.Types.VARCHAR );
			else
				stmt.setString (1, author);

			if( title == null )
				stmt.setNull( 2, java.sql.Types.VARCHAR );
			else
				stmt.setString (2, title);

			if( description == null )
				stmt.setNull( 3, java.sql.Types.VARCHAR );
			else
				stmt.setString (3, description);

			if( pages == null )
				stmt.setNull( 4, java.sql.Types.INTEGER );
			else
				stmt.setInt (4, pages);

			if( createdAt == null )
				stmt.setNull( 5, java.sql.Types.TIMESTAMP );
			else
				stmt.setTimestamp (5, createdAt);

			// The key parameter is NULL when rank is null. Otherwise it takes position, which
			// loadFromResultSet, insert and update keep equal to rank.
			if( rank == null )
				stmt.setNull( 6, java.sql.Types.INTEGER );
			else
				stmt.setInt (6, position);
			
			stmt.executeUpdate();
			stmt.close();
		}
		catch (SQLException e)
		{
			throw e;
		}
		finally
		{
			try
			{
				if (stmt != null)
				{
					stmt.close();
				}
			}
			catch (SQLException e2)
			{
			}
		}
		// Resyncs position with rank for the next update.
		position = rank;
		this.persisted = true;
		this.modified = false; 
		return true;
	}

	/**
	 * Binds rank as the key and returns true whether or not any row was deleted. persisted is
	 * cleared only after the statement succeeds, and modified is left as it was.
	 */
	public boolean delete() throws SQLException
	{
		if (this.disabled)
			return false;

		PreparedStatement stmt = null;

		if (this.connection == null)
			return false;
		if (this.deleteSql == null)
			this.deleteSql = buildDeleteSql();

		try
		{
			stmt = this.connection.prepareStatement(this.deleteSql);

			if( rank == null )
				stmt.setNull( 1, java.sql.Types.INTEGER );
			else
				stmt.setInt (1, this.rank);

			stmt.executeUpdate();
			stmt.close();
			this.persisted = false;
		}
		catch (SQLException e)
		{
			throw e;
		}
		finally
		{
			try
			{
				if (stmt != null)
				{
					stmt.close();
				}
			}
			catch (SQLException e2)
			{
			}
		}
		return true;
	}
}
