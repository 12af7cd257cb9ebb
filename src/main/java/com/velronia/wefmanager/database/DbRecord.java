/*
 * Keeps one event record, whose fields come from EventRecord, in step with a database row through
 * a JDBC Connection, with load, insert, update and delete operations. Each operation returns false
 * without touching the database when the record is closed or has no connection. Otherwise it
 * builds its SQL text on first use, caches it in the matching field and binds the record fields as
 * positional parameters in one fixed order. It then closes its statement in a finally block. The
 * persisted and modified flags record the outcome, and insert runs in a manual transaction so the
 * generated id can be read back before commit.
 */
package com.velronia.wefmanager.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import unnamed.StringDecoder;

public class DbRecord extends EventRecord {
	/**
	 * Supplied only by the one-argument constructor; the no-argument constructor leaves it null
	 * and sets closed, so every operation then returns false at once.
	 */
	protected Connection connection;
	/**
	 * Each SQL cache stays null until its operation first runs, then holds the text from the
	 * matching protected build method, which a subclass may override.
	 */
	protected String loadSql = null;
	protected String insertSql = null;
	protected String updateSql = null;
	protected String deleteSql = null;
	/**
	 * Set only by the constructors in this class; while true, load, insert, update and delete do
	 * nothing and return false.
	 */
	protected boolean closed;
	/**
	 * Becomes true after loadById completes, after a successful update and during insert; delete
	 * sets it back to false.
	 */
	protected boolean persisted;
	
	@Override
	public boolean isModified() {
		return modified;
	}
	
	public boolean isPersisted() {
		return persisted;
	}

	/**
	 * Joins three pieces from StringDecoder; loadById binds the id as parameter 1, so the text
	 * needs that placeholder.
	 */
	protected String buildLoadSql() {
		StringBuffer buffer = new StringBuffer(512);
		buffer.append(StringDecoder.decode(""));
		buffer.append(StringDecoder.decode(""));
		buffer.append(StringDecoder.decode(""));
		return buffer.toString();
	}
	/**
	 * Returns true only when the query yields a row; false covers a closed record, a null
	 * connection and no matching row.
	 */
	public boolean loadById(Integer recordId) throws SQLException {
		boolean result = false;
		if (closed) {
			return result;
		}
		if (connection == null) {
			return result;
		}
		if (loadSql == null) {
			loadSql = buildLoadSql();
		}
		PreparedStatement ps = null;
		ResultSet resultSet = null;
		try {
			ps = connection.prepareStatement(loadSql);
			// A null id is bound as an SQL NULL of INTEGER type instead of calling intValue on
			// null.
			if (recordId == null) {
				ps.setNull(1, Types.INTEGER);
			} else {
				ps.setInt(1, recordId.intValue());
			}
			resultSet = ps.executeQuery();
			// Only the first row is read, even if the query yields more.
			if (resultSet.next()) {
				loadFromResultSet(resultSet);
				result = true;
			}
		} catch (SQLException sqle) {
			// On failure both flags are cleared before the exception is passed on, so the record
			// no longer claims to match the database.
			persisted = false;
			modified = false;
			throw sqle;
		} finally {
			// Errors from closing are swallowed so they neither replace the original exception nor
			// change the result.
			try {
				if (resultSet != null) {
					resultSet.close();
				}
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException sqle2) {
			}
		}
		// Reached whether or not a row matched, so persisted becomes true even when the method
		// returns false.
		modified = false;
		persisted = true;
		return result;
	}

	/**
	 * Reads every column by name and overwrites all fields; getInt yields 0 for SQL NULL, so
	 * severity, priority and category end up as 0, never null, for such columns.
	 */
	public void loadFromResultSet(ResultSet resultSet) throws SQLException {
		recordId = new Integer(resultSet.getInt(StringDecoder.decode("")));
		// rowCount mirrors recordId here; update later binds rowCount as the key of the row to
		// change.
		rowCount = recordId;
		severity = new Integer(resultSet.getInt(StringDecoder.decode("")));
		eventTime = resultSet.getTimestamp(StringDecoder.decode(""));
		details = resultSet.getString(StringDecoder.decode(""));
		tag = resultSet.getString(StringDecoder.decode(""));
		description = resultSet.getString(StringDecoder.decode(""));
		sourceHost = resultSet.getString(StringDecoder.decode(""));
		eventId = resultSet.getString(StringDecoder.decode(""));
		user = resultSet.getString(StringDecoder.decode(""));
		account = resultSet.getString(StringDecoder.decode(""));
		level = resultSet.getString(StringDecoder.decode(""));
		checksum = resultSet.getString(StringDecoder.decode(""));
		workstation = resultSet.getString(StringDecoder.decode(""));
		priority = new Integer(resultSet.getInt(StringDecoder.decode("")));
		processName = resultSet.getString(StringDecoder.decode(""));
		logonType = resultSet.getString(StringDecoder.decode(""));
		source = resultSet.getString(StringDecoder.decode(""));
		message = resultSet.getString(StringDecoder.decode(""));
		category = new Integer(resultSet.getInt(StringDecoder.decode("")));
		domain = resultSet.getString(StringDecoder.decode(""));
	}

	/**
	 * Joins two pieces from StringDecoder; delete binds the id as parameter 1 of this text.
	 */
	protected String buildDeleteSql() {
		StringBuffer buffer = new StringBuffer(512);
		buffer.append(StringDecoder.decode(""));
		buffer.append(StringDecoder.decode(""));
		return buffer.toString();
	}

	/**
	 * Returns true once executeUpdate finishes, however many rows it removed; modified is left as
	 * it was.
	 */
	public boolean delete() throws SQLException {
		boolean result = false;
		if (closed) {
			return result;
		}
		if (connection == null) {
			return result;
		}
		if (deleteSql == null) {
			deleteSql = buildDeleteSql();
		}
		PreparedStatement ps = null;
		try {
			ps = connection.prepareStatement(deleteSql);
			if (recordId == null) {
				ps.setNull(1, Types.INTEGER);
			} else {
				ps.setInt(1, recordId.intValue());
			}
			ps.executeUpdate();
			if (ps != null) {
				ps.close();
			}
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException sqle2) {
			}
		}
		result = true;
		persisted = false;
		return result;
	}

	/**
	 * Joins three pieces from StringDecoder; update binds nineteen field values and then the key
	 * as parameter 20.
	 */
	protected String buildUpdateSql() {
		StringBuffer buffer = new StringBuffer(512);
		buffer.append(StringDecoder.decode(""));
		buffer.append(StringDecoder.decode(""));
		buffer.append(StringDecoder.decode(""));
		return buffer.toString();
	}

	/**
	 * On success the record counts as stored and unmodified; a closed record or null connection
	 * returns false with the flags unchanged.
	 */
	public boolean update() throws SQLException {
		boolean result = false;
		if (closed) {
			return result;
		}
		if (connection == null) {
			return result;
		}
		if (updateSql == null) {
			updateSql = buildUpdateSql();
		}
		PreparedStatement ps = null;
		try {
			ps = connection.prepareStatement(updateSql);
			// Parameters 1 to 19 follow one fixed field order that insert repeats, so the SQL
			// placeholders must list their columns in the same order.
			if (severity == null) {
				ps.setNull(1, Types.INTEGER);
			} else {
				ps.setInt(1, severity.intValue());
			}
			if (eventTime == null) {
				ps.setNull(2, Types.TIMESTAMP);
			} else {
				ps.setTimestamp(2, eventTime);
			}
			// Null details and description are bound with CHAR type, while the other null text
			// fields use VARCHAR.
			if (details == null) {
				ps.setNull(3, Types.CHAR);
			} else {
				ps.setString(3, details);
			}
			if (tag == null) {
				ps.setNull(4, Types.VARCHAR);
			} else {
				ps.setString(4, tag);
			}
			if (description == null) {
				ps.setNull(5, Types.CHAR);
			} else {
				ps.setString(5, description);
			}
			if (sourceHost == null) {
				ps.setNull(6, Types.VARCHAR);
			} else {
				ps.setString(6, sourceHost);
			}
			if (eventId == null) {
				ps.setNull(7, Types.VARCHAR);
			} else {
				ps.setString(7, eventId);
			}
			if (user == null) {
				ps.setNull(8, Types.VARCHAR);
			} else {
				ps.setString(8, user);
			}
			if (account == null) {
				ps.setNull(9, Types.VARCHAR);
			} else {
				ps.setString(9, account);
			}
			if (level == null) {
				ps.setNull(10, Types.VARCHAR);
			} else {
				ps.setString(10, level);
			}
			if (checksum == null) {
				ps.setNull(11, Types.VARCHAR);
			} else {
				ps.setString(11, checksum);
			}
			if (workstation == null) {
				ps.setNull(12, Types.VARCHAR);
			} else {
				ps.setString(12, workstation);
			}
			if (priority == null) {
				ps.setNull(13, Types.INTEGER);
			} else {
				ps.setInt(13, priority.intValue());
			}
			if (processName == null) {
				ps.setNull(14, Types.VARCHAR);
			} else {
				ps.setString(14, processName);
			}
			if (logonType == null) {
				ps.setNull(15, Types.VARCHAR);
			} else {
				ps.setString(15, logonType);
			}
			if (source == null) {
				ps.setNull(16, Types.VARCHAR);
			} else {
				ps.setString(16, source);
			}
			if (message == null) {
				ps.setNull(17, Types.VARCHAR);
			} else {
				ps.setString(17, message);
			}
			if (category == null) {
				ps.setNull(18, Types.INTEGER);
			} else {
				ps.setInt(18, category.intValue());
			}
			if (domain == null) {
				ps.setNull(19, Types.VARCHAR);
			} else {
				ps.setString(19, domain);
			}
			// Position 20 selects the row; the null check tests recordId, but the value bound is
			// rowCount, which load, insert and update keep equal to recordId.
			if (recordId == null) {
				ps.setNull(20, Types.INTEGER);
			} else {
				ps.setInt(20, rowCount.intValue());
			}
			ps.executeUpdate();
			if (ps != null) {
				ps.close();
			}
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException sqle2) {
			}
		}
		// Refreshes rowCount from recordId once the statement has run.
		rowCount = recordId;
		result = true;
		persisted = true;
		modified = false;
		return result;
	}

	/**
	 * Joins three pieces from StringDecoder; insert binds nineteen parameters in the same order as
	 * update.
	 */
	protected String buildInsertSql() {
		StringBuffer buffer = new StringBuffer(512);
		buffer.append(StringDecoder.decode(""));
		buffer.append(StringDecoder.decode(""));
		buffer.append(StringDecoder.decode(""));
		return buffer.toString();
	}

	/**
	 * Returns true only after the row is written, its id is read back and the transaction commits.
	 */
	public boolean insert() throws SQLException {
		boolean result = false;
		if (closed) {
			return result;
		}
		if (connection == null) {
			return result;
		}
		PreparedStatement ps = null;
		try {
			// Auto-commit is turned off so the insert and the id lookup share one transaction and
			// roll back together.
			connection.setAutoCommit(false);
			if (insertSql == null) {
				insertSql = buildInsertSql();
			}
			ps = connection.prepareStatement(insertSql);
			if (severity == null) {
				ps.setNull(1, Types.INTEGER);
			} else {
				ps.setInt(1, severity.intValue());
			}
			if (eventTime == null) {
				ps.setNull(2, Types.TIMESTAMP);
			} else {
				ps.setTimestamp(2, eventTime);
			}
			if (details == null) {
				ps.setNull(3, Types.CHAR);
			} else {
				ps.setString(3, details);
			}
			if (tag == null) {
				ps.setNull(4, Types.VARCHAR);
			} else {
				ps.setString(4, tag);
			}
			if (description == null) {
				ps.setNull(5, Types.CHAR);
			} else {
				ps.setString(5, description);
			}
			if (sourceHost == null) {
				ps.setNull(6, Types.VARCHAR);
			} else {
				ps.setString(6, sourceHost);
			}
			if (eventId == null) {
				ps.setNull(7, Types.VARCHAR);
			} else {
				ps.setString(7, eventId);
			}
			if (user == null) {
				ps.setNull(8, Types.VARCHAR);
			} else {
				ps.setString(8, user);
			}
			if (account == null) {
				ps.setNull(9, Types.VARCHAR);
			} else {
				ps.setString(9, account);
			}
			if (level == null) {
				ps.setNull(10, Types.VARCHAR);
			} else {
				ps.setString(10, level);
			}
			if (checksum == null) {
				ps.setNull(11, Types.VARCHAR);
			} else {
				ps.setString(11, checksum);
			}
			if (workstation == null) {
				ps.setNull(12, Types.VARCHAR);
			} else {
				ps.setString(12, workstation);
			}
			if (priority == null) {
				ps.setNull(13, Types.INTEGER);
			} else {
				ps.setInt(13, priority.intValue());
			}
			if (processName == null) {
				ps.setNull(14, Types.VARCHAR);
			} else {
				ps.setString(14, processName);
			}
			if (logonType == null) {
				ps.setNull(15, Types.VARCHAR);
			} else {
				ps.setString(15, logonType);
			}
			if (source == null) {
				ps.setNull(16, Types.VARCHAR);
			} else {
				ps.setString(16, source);
			}
			if (message == null) {
				ps.setNull(17, Types.VARCHAR);
			} else {
				ps.setString(17, message);
			}
			if (category == null) {
				ps.setNull(18, Types.INTEGER);
			} else {
				ps.setInt(18, category.intValue());
			}
			if (domain == null) {
				ps.setNull(19, Types.VARCHAR);
			} else {
				ps.setString(19, domain);
			}
			ps.executeUpdate();
			if (ps != null) {
				ps.close();
			}
			persisted = true;
			modified = false;
			// read back the id generated for the new row
			String sql = StringDecoder.decode("");
			// A plain Statement serves here because the lookup query takes no parameters.
			Statement statement = connection.createStatement();
			ResultSet resultSet = statement.executeQuery(sql);
			// If the lookup yields no row, recordId keeps its previous value.
			if (resultSet.next()) {
				recordId = new Integer(resultSet.getInt(1));
			}
			resultSet.close();
			statement.close();
			rowCount = recordId;
			// Commit comes before auto-commit is restored, so both the row and the id read are
			// made final together.
			connection.commit();
			connection.setAutoCommit(true);
			result = true;
		} catch (SQLException sqle) {
			// Any failure in the try block rolls back the whole transaction and restores
			// auto-commit before the exception is rethrown.
			connection.rollback();
			connection.setAutoCommit(true);
			throw sqle;
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException sqle) {
			}
		}
		return result;
	}
	
	/**
	 * Copies the nineteen arguments into the fields in insert's binding order, then returns
	 * insert's result; recordId is left for insert to set.
	 */
	public boolean assignAndInsert(Integer severity, Timestamp eventTime, String details, String tag, 
				String description, String sourceHost, String eventId, String user, String account, String level, 
				String checksum, String workstation, Integer priority, String processName, String logonType, 
				String source, String message, Integer category, String domain) throws SQLException {
		this.severity = severity;
		this.eventTime = eventTime;
		this.details = details;
		this.tag = tag;
		this.description = description;
		this.sourceHost = sourceHost;
		this.eventId = eventId;
		this.user = user;
		this.account = account;
		this.level = level;
		this.checksum = checksum;
		this.workstation = workstation;
		this.priority = priority;
		this.processName = processName;
		this.logonType = logonType;
		this.source = source;
		this.message = message;
		this.category = category;
		this.domain = domain;
		return insert();
	}
	
	/**
	 * Starts open and neither persisted nor modified; the connection is kept and reused by every
	 * operation.
	 */
	public DbRecord(Connection connection) {
		this.connection = connection;
		this.closed = false;
		modified = false;
		persisted = false;
	}

	/**
	 * Builds a closed record with no connection, on which every database operation returns false.
	 */
	public DbRecord() {
		connection = null;
		closed = true;
		modified = false;
		persisted = false;
	}

}
