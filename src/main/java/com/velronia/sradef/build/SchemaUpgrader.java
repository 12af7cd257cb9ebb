/*
 * Creates or extends a database schema through a chain of guarded SQL steps, run only when the
 * configuration flag checked by createSchema is set. Each private create step builds statement
 * text in a StringBuffer from decoded fragments joined by CRLF. It then hands that text to one of
 * three guards: createTableIfMissing, executeIfQueryFails or executeIfNoRows. Each guard runs a
 * probe first and executes the statement only when the probe shows the target is absent, so
 * repeated runs skip finished steps. Every guard borrows a connection from the ConnectionPool
 * singleton and returns it in a finally block.
 */
package com.velronia.sradef.build;

import com.velronia.license.log.PerfLog;
import com.velronia.pool.ConnectionPool;
import com.velronia.errors.CodedException;
import com.velronia.sradef.config.AppConfig;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import unnamed.StringDecoder;

/**
 * The class has no fields, so instances share no state of their own; all state lives in the pool
 * and configuration singletons.
 */
public class SchemaUpgrader
{
	/**
	 * Builds one multi-line statement and guards it by name, then reuses the same buffer for five
	 * probe-guarded statements and one count-guarded statement.
	 */
	private void createCoreTables () throws CodedException
	{
		// The capacity of 222 characters is only a sizing hint; the buffer grows past it as
		// fragments are appended.
		StringBuffer strSQL = new StringBuffer (111 * 2);
		
		strSQL.append ( StringDecoder.decode("")).append("\r\n");
		strSQL.append ( StringDecoder.decode("")).append("\r\n");
		strSQL.append ( StringDecoder.decode("")).append("\r\n");
		strSQL.append ( StringDecoder.decode("")).append("\r\n");
		strSQL.append ( StringDecoder.decode("")).append("\r\n");
		strSQL.append ( StringDecoder.decode("")).append("\r\n");
		strSQL.append ( StringDecoder.decode("")).append("\r\n");
		strSQL.append ( StringDecoder.decode("")).append("\r\n");
		strSQL.append ( StringDecoder.decode("")).append("\r\n");
		strSQL.append ( StringDecoder.decode(""));
		// The result is discarded, so this call never logs.
		this.createTableIfMissing ( StringDecoder.decode(""), strSQL.toString() );

		// This repeats the guarded call with the same name and text; the info entry is written
		// only when this second call itself runs the update.
		if ( this.createTableIfMissing ( StringDecoder.decode(""), strSQL.toString() )) {
			PerfLog.log ( PerfLog.INFO, this, StringDecoder.decode(""));	
		}

		// Emptying the buffer before each new statement keeps text from the previous statement out
		// of the next one.
		strSQL.setLength ( 0 );
		strSQL.append( StringDecoder.decode("") );
		if ( this.executeIfQueryFails ( StringDecoder.decode(""), StringDecoder.decode(""), strSQL.toString() ) ) {
			PerfLog.log ( PerfLog.INFO, this, StringDecoder.decode(""));				
		}

		strSQL.setLength ( 0 );
		strSQL.append( StringDecoder.decode("") );
		if ( this.executeIfQueryFails ( StringDecoder.decode(""), StringDecoder.decode(""), strSQL.toString() ) ) {
			PerfLog.log ( PerfLog.INFO, this, StringDecoder.decode(""));				
		}

		strSQL.setLength ( 0 );
		strSQL.append( StringDecoder.decode("") );
		if ( this.executeIfQueryFails ( StringDecoder.decode(""), StringDecoder.decode(""), strSQL.toString() ) ) {
			PerfLog.log ( PerfLog.INFO, this, StringDecoder.decode(""));				
		}

		strSQL.setLength ( 0 );
		strSQL.append( StringDecoder.decode("") );
		if ( this.executeIfQueryFails ( StringDecoder.decode(""), StringDecoder.decode(""), strSQL.toString() ) ) {
			PerfLog.log ( PerfLog.INFO, this, StringDecoder.decode(""));				
		}

		strSQL.setLength ( 0 );
		strSQL.append( StringDecoder.decode("") );
		if ( this.executeIfQueryFails ( StringDecoder.decode(""), StringDecoder.decode(""), strSQL.toString() ) ) {
			PerfLog.log ( PerfLog.INFO, this, StringDecoder.decode(""));				
		}

		strSQL.setLength ( 0 );
		strSQL.append( StringDecoder.decode("") );
		// Runs only when the count for the given name is zero; the boolean result is ignored.
		executeIfNoRows ( StringDecoder.decode(""), strSQL.toString() );
	}

	/**
	 * Runs first in createSchema: one guarded creation, then four statements applied only when
	 * their probe query fails, each logged when it runs.
	 */
	private void createSecondaryTables () throws CodedException
	{
		// The capacity of 136 characters is a sizing hint only.
		StringBuffer strSQL = new StringBuffer (34 * 4);

		strSQL.append ( StringDecoder.decode("")).append("\r\n");
		strSQL.append ( StringDecoder.decode("")).append("\r\n");
		strSQL.append ( StringDecoder.decode("")).append("\r\n");
		strSQL.append ( StringDecoder.decode("")).append("\r\n");
		strSQL.append ( StringDecoder.decode("")).append("\r\n");
		strSQL.append ( StringDecoder.decode("")).append("\r\n");
		strSQL.append ( StringDecoder.decode("") );
		this.createTableIfMissing ( StringDecoder.decode(""), strSQL.toString() );
		
		strSQL.setLength ( 0 );
		strSQL.append( StringDecoder.decode("") );
		if ( this.executeIfQueryFails ( StringDecoder.decode(""), StringDecoder.decode(""), strSQL.toString() ) ) {
			PerfLog.log ( PerfLog.INFO, this, StringDecoder.decode(""));
		}
		
		strSQL.setLength ( 0 );
		strSQL.append( StringDecoder.decode("") );
		if ( this.executeIfQueryFails ( StringDecoder.decode(""), StringDecoder.decode(""), strSQL.toString() ) ) {
			PerfLog.log ( PerfLog.INFO, this, StringDecoder.decode(""));
		}
		
		strSQL.setLength ( 0 );
		strSQL.append( StringDecoder.decode("") );
		if ( this.executeIfQueryFails ( StringDecoder.decode(""), StringDecoder.decode(""), strSQL.toString() ) ) {
			PerfLog.log ( PerfLog.INFO, this, StringDecoder.decode(""));
		}
		
		strSQL.setLength ( 0 );
		strSQL.append( StringDecoder.decode("") );
		if ( this.executeIfQueryFails ( StringDecoder.decode(""), StringDecoder.decode(""), strSQL.toString() ) ) {
			PerfLog.log ( PerfLog.INFO, this, StringDecoder.decode(""));
		}
	}
	
	/**
	 * Applies one guarded creation and one probe-failure statement; only the second is logged.
	 */
	private void createIndexes () throws CodedException {
		StringBuffer strSQL = new StringBuffer (31 * 2);

		strSQL.append( StringDecoder.decode("")).append("\r\n");
		strSQL.append( StringDecoder.decode("")).append("\r\n");
		strSQL.append( StringDecoder.decode("")).append("\r\n");
		strSQL.append( StringDecoder.decode("")).append("\r\n");
		strSQL.append( StringDecoder.decode("")).append("\r\n");
		strSQL.append( StringDecoder.decode("")).append("\r\n");
		strSQL.append( StringDecoder.decode(""));
		this.createTableIfMissing ( StringDecoder.decode(""), strSQL.toString() );

		strSQL.setLength ( 0 );
		strSQL.append( StringDecoder.decode("") );
		if ( this.executeIfQueryFails ( StringDecoder.decode(""), StringDecoder.decode(""), strSQL.toString() ) ) {
			PerfLog.log ( PerfLog.INFO, this, StringDecoder.decode(""));								
		}
	}
	
	/**
	 * Runs the given update when the probe query built around the given name returns no rows.
	 * @param strTableName Name inserted into the probe query.
	 * @param strSQL SQL given as a long text phrase
	 * @return true if the update was executed.
	 * @throws CodedException in case there's a problem accessing the database
	 */
	protected boolean createTableIfMissing ( final String strTableName, final String strSQL ) throws CodedException
	{
		// The connection is taken outside the main try, so a pool failure is wrapped and thrown
		// before the finally that releases the connection is reached.
		Connection conn = null;
		try {	
			conn = ConnectionPool.getInstance().getConnection();
		}catch ( SQLException e ){
			throw new CodedException ( StringDecoder.decode(""), e);
		}
		
		try {
			// The name is concatenated unescaped between two decoded fragments, so it must already
			// be a valid fragment of the probe query.
			String strGetPack = new StringBuilder(StringDecoder.decode("")).append(strTableName).append(StringDecoder.decode("")).toString();			
			Statement stmt = conn.createStatement();
			Statement stmt1;
			ResultSet rs = stmt.executeQuery (strGetPack);
			boolean bolCreated = false; 
			// The result set is closed before the same statement object runs the update.
			if (! rs.next () ) {
				stmt1 = stmt;				
				rs.close();
				stmt1.executeUpdate ( strSQL );
				bolCreated = true;
			}else {
				stmt1 = stmt;
				rs.close();
			}
			// Both branches assign stmt1 to the one statement, so this single close covers either
			// path.
			stmt1.close();
			return bolCreated;			
		}catch ( SQLException e ) {
			// Any SQLException, whether from the probe or from the update, is wrapped with a
			// decoded prefix followed by the driver message.
			throw new CodedException ( new StringBuilder(StringDecoder.decode("")).append( e.getMessage()).toString(), e);
		}finally {
			// The connection goes back to the pool on success and on failure alike.
			ConnectionPool.getInstance().releaseConnection (conn);
		}
	}

	/**
	 * Executes the given SQL statement when the count query for the given name returns zero.
	 * A failing count query is logged and nothing is executed.
	 * @param strTableName Name inserted, upper-cased, into the count query.
	 * @param strSQL SQL given as a long text phrase
	 * @return true if the SQL was executed.
	 * @throws CodedException in case there's a problem accessing the database
	 */
	protected boolean executeIfNoRows ( final String strTableName, final String strSQL ) throws CodedException {
		Connection conn = null;
		try {
			conn = ConnectionPool.getInstance().getConnection();
		}catch ( SQLException e ){
			throw new CodedException ( StringDecoder.decode(""), e);						
		}
		
		try {
			// The name is upper-cased before concatenation; for example, "audit_log" becomes
			// "AUDIT_LOG".
			final String strCountPhrase = new StringBuilder(StringDecoder.decode("")).append(strTableName.toUpperCase()).append("").toString();
			Statement stmt = conn.createStatement();
			try {
				ResultSet rs = stmt.executeQuery ( strCountPhrase );
				// The code expects the count query to return exactly one row. If it returns none,
				// getInt throws, and the inner catch handles that.
				rs.next();
				final int iCount = rs.getInt(1);
				rs.close();
				stmt.close();
				// A count of 0 runs the statement and returns true; a count of 3 returns false
				// without executing anything.
				if ( iCount == 0 ) {
					stmt = conn.createStatement();
					stmt.executeUpdate( strSQL );
					stmt.close();
					return true;
				}
				return false;
			}catch ( SQLException e ) {
				// Failures of the count query or of the update are only logged at ERROR level.
				// Control then falls through to return false, so only a failure of the first
				// createStatement reaches the outer catch.
				PerfLog.log ( PerfLog.ERROR, this, e.getMessage(), e);
			}
		}catch ( SQLException e ) {
			throw new CodedException ( new StringBuilder(StringDecoder.decode("")).append( e.getMessage()).toString(), e);
		}finally {
			ConnectionPool.getInstance().releaseConnection (conn);
		}
		// Reached only after the inner catch has logged an error.
		return false;
	}
	
	/**
	 * A single guarded creation whose boolean result is ignored.
	 */
	private void createAuditTables () throws CodedException
	{
		StringBuffer strSQL = new StringBuffer(263);
		strSQL.append( StringDecoder.decode("")).append("\r\n");
		strSQL.append( StringDecoder.decode("")).append("\r\n");
		strSQL.append( StringDecoder.decode("")).append("\r\n");
		strSQL.append( StringDecoder.decode("")).append("\r\n");
		strSQL.append( StringDecoder.decode("")).append("\r\n");
		strSQL.append( StringDecoder.decode("")).append("\r\n");
		strSQL.append( StringDecoder.decode("")).append("\r\n");
		strSQL.append( StringDecoder.decode("")).append("\r\n");
		strSQL.append( StringDecoder.decode(""));
		this.createTableIfMissing ( StringDecoder.decode(""), strSQL.toString() );
	}
	
	/**
	 * Checks whether the query built around the given text returns rows.
	 * @param strSQL Text inserted into the query.
	 * @return true if the query returns data.
	 * @throws CodedException in case there's a problem accessing the database
	 */
	public boolean hasRows ( final String strSQL ) throws CodedException {
		Connection conn = null;
		try {	
			conn = ConnectionPool.getInstance().getConnection();
		}catch ( SQLException e ){
			throw new CodedException ( StringDecoder.decode(""), e);
		}
		
		try {
			// The caller's text is concatenated unescaped between two decoded fragments.
			final String strGetPack = new StringBuilder(StringDecoder.decode("")).append(strSQL).append(StringDecoder.decode("")).toString();
			final Statement stmt = conn.createStatement();
			// Starts as true and is cleared only when the first next() call finds no row.
			boolean bool = true;
			final ResultSet rs = stmt.executeQuery ( strGetPack );
			if ( !rs.next () ) {
				bool = false;			
			}
			rs.close();
			stmt.close();
			// The result set and statement are closed only on this success path; the connection is
			// released in finally either way.
			return bool;			
		}catch ( SQLException e ) {
			throw new CodedException ( new StringBuilder(StringDecoder.decode("")).append( e.getMessage()).toString(), e);
		}finally {
			ConnectionPool.getInstance().releaseConnection (conn);
		}
	}
	
	/**
	 * A single guarded creation whose result is ignored.
	 */
	private void createSessionTables () throws CodedException
	{
		StringBuffer strSQL = new StringBuffer(29 * 6);
		strSQL.append( StringDecoder.decode("")).append("\r\n");
		strSQL.append( StringDecoder.decode("")).append("\r\n");
		strSQL.append( StringDecoder.decode("")).append("\r\n");
		strSQL.append( StringDecoder.decode("")).append("\r\n");
		strSQL.append( StringDecoder.decode("")).append("\r\n");
		strSQL.append( StringDecoder.decode(""));
		this.createTableIfMissing ( StringDecoder.decode(""), strSQL.toString() );		
	}
	
	/**
	 * Creates its table if missing, then runs a count-guarded statement.
	 */
	private void createUserTables () throws CodedException
	{
		StringBuffer strSQL = new StringBuffer(197);
		strSQL.append ( StringDecoder.decode("")).append("\r\n");
		strSQL.append ( StringDecoder.decode("")).append("\r\n");
		strSQL.append ( StringDecoder.decode("")).append("\r\n");
		strSQL.append ( StringDecoder.decode("")).append("\r\n");
		strSQL.append ( StringDecoder.decode("")).append("\r\n");
		strSQL.append ( StringDecoder.decode("")).append("\r\n");
		strSQL.append ( StringDecoder.decode("") );
				
		this.createTableIfMissing ( StringDecoder.decode(""), strSQL.toString() );
		
		// Unlike in createCoreTables, the statement text is passed straight from the decoder
		// instead of through the buffer.
		executeIfNoRows ( StringDecoder.decode(""), StringDecoder.decode("") );
	}
	
	/**
	 * Builds one statement whose fragment groups are separated by extra blank lines.
	 */
	private void createReportTables () throws CodedException
	{
		StringBuffer strSQL = new StringBuffer(599);
		strSQL.append( StringDecoder.decode("")).append("\r\n");
		strSQL.append( StringDecoder.decode("")).append("\r\n");
		strSQL.append( StringDecoder.decode("")).append("\r\n");
		strSQL.append( StringDecoder.decode("")).append("\r\n");
		strSQL.append( StringDecoder.decode("")).append("\r\n");
		strSQL.append( StringDecoder.decode("")).append("\r\n");
		strSQL.append( "\r\n");
		strSQL.append( StringDecoder.decode("")).append("\r\n");
		strSQL.append( StringDecoder.decode("")).append("\r\n");
		strSQL.append( StringDecoder.decode("")).append("\r\n");
		strSQL.append( "\r\n");
		strSQL.append( StringDecoder.decode("")).append("\r\n");
		strSQL.append( StringDecoder.decode("")).append("\r\n");
		strSQL.append( StringDecoder.decode("")).append("\r\n");
		strSQL.append( "\r\n");
		strSQL.append( StringDecoder.decode(""));
		this.createTableIfMissing ( StringDecoder.decode(""), strSQL.toString() );
		// When the probe fails and its statement runs, the buffered creation is attempted once
		// more through its own guard.
		if ( this.executeIfQueryFails ( StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("") ) ) {
			this.createTableIfMissing ( StringDecoder.decode(""), strSQL.toString() );
		}		
	}	
	
	/**
	 * Executes SQL if the probe query built from the two given names fails.
	 * @param strColumnName Name placed second in the probe query
	 * @param strTableName Name placed first in the probe query
	 * @param strSQL   The SQL to execute 
	 * @return true if the SQL was executed
	 * @throws CodedException If there's a data base access problem
	 */
	protected boolean executeIfQueryFails ( final String strColumnName, final String strTableName, final String strSQL ) throws CodedException {
		// Like the other guards, a pool failure is thrown before the try whose finally releases
		// the connection.
		Connection conn = null;
		try {	
			conn = ConnectionPool.getInstance().getConnection();
		}catch ( SQLException e ){
			throw new CodedException ( StringDecoder.decode(""), e);
		}
		
		boolean bolExecuted = false;
		try {
			// The table name goes in before the column name, the reverse of the parameter order in
			// the signature.
			String strGetPack = new StringBuilder(StringDecoder.decode("")).append(strTableName).append(StringDecoder.decode("")).append(strColumnName).append(StringDecoder.decode("")).toString();			
			Statement stmt = conn.createStatement();
			Statement stmt1 = null;
			try {
				// A successful probe means the target already exists; its rows are never read.
				ResultSet rs = stmt.executeQuery ( strGetPack );
				rs.close();
				stmt1 = stmt;				
			}catch ( SQLException e ) {
				// Any SQLException from the probe counts as absence. If the update then fails, its
				// exception escapes this catch and is wrapped by the outer one.
				stmt1 = stmt;
				stmt1.executeUpdate ( strSQL );				
				bolExecuted = true;
			}
			// stmt1 is assigned on both paths before this close.
			stmt1.close();		
		}catch ( SQLException e ) {
			throw new CodedException ( new StringBuilder(StringDecoder.decode("")).append( e.getMessage()).toString(), e);
		}finally {
			ConnectionPool.getInstance().releaseConnection (conn);
		}		
		// Returns false when the probe succeeded, and true only after the update completed.
		return bolExecuted;		
	}

	/**
	 * A single guarded creation; the capacity of 182 characters is only a hint.
	 */
	private void createLogTables () throws CodedException
	{
		StringBuffer strSQL = new StringBuffer(26 * 7);
		strSQL.append( StringDecoder.decode("")).append("\r\n");
		strSQL.append( StringDecoder.decode("")).append("\r\n");
		strSQL.append( StringDecoder.decode("")).append("\r\n");
		strSQL.append( StringDecoder.decode("")).append("\r\n");
		strSQL.append( StringDecoder.decode("")).append("\r\n");
		strSQL.append( StringDecoder.decode("")).append("\r\n");
		strSQL.append( StringDecoder.decode(""));
		this.createTableIfMissing ( StringDecoder.decode(""), strSQL.toString() );		
	}	
	
	/**
	 * Creates the schema when schema creation is enabled in the configuration.
	 * @throws CodedException If there is a database access problem.
	 */
	public void createSchema () throws CodedException
	{
		// When the flag is off, no connection is taken and nothing runs. Otherwise the steps run
		// in this fixed order, each using its own pooled connections, and the first CodedException
		// stops the remaining steps.
		if ( AppConfig.getInstance().isSchemaCreationEnabled() ) {
			this.createSecondaryTables();
			this.createCoreTables();
			this.createIndexes();
			this.createLogTables();
			this.createAuditTables();
			this.createSessionTables();
			this.createUserTables ();
			this.createReportTables ();			
		}
	}	
}
