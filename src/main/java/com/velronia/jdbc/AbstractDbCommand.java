/*
 * Base class for database commands that holds a JDBC connection and the ready and done flags, and
 * gives two helpers that run SQL directly on that connection. Subclasses supply row handling
 * (hasRows, advance), execute and reset. The two constructors decide whether a connection is given
 * (standalone false) or left null (standalone true). executeUpdate2 and selectInt each open a new
 * Statement, close it in finally and rethrow any SQLException as CodedException.
 */
package com.velronia.jdbc;

import com.velronia.errors.CodedException;
import unnamed.StringDecoder;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

// This class cannot be used by itself.  Derived classes must implement the abstract methods.
public abstract class AbstractDbCommand {
	protected Connection connection;
	protected int updateCount;
	protected boolean ready;
	protected boolean done;
	protected int fetchSize;
	protected int maxRows;
	protected int timeout;

	protected String lastSql;
	protected boolean standalone;

	/**
	 * These three are static, so every instance and subclass sees and overwrites the same values.
	 */
	protected static String sharedName = null;
	protected static String sharedValue = null;
	protected static String sharedText = null;

	public boolean isDone() {
		return done;
	}

	
	public abstract void reset();

	public boolean isReady() {
		return ready;
	}
	
	
	
	
	
	
	public AbstractDbCommand() {
		this.connection = null;
		// The connection stays null here, so a subclass must set it before either SQL helper runs
		// or createStatement fails.
		standalone = true;
		done = false;				
		ready = false;
	}
	
	
	
	public AbstractDbCommand(Connection iConnection) {
		this.connection = iConnection;
		standalone = false;
		done = false;
		ready = false;
	}
	public abstract boolean hasRows() throws Exception;	
	public abstract boolean advance() throws Exception;
	public abstract void execute() throws Exception;


	
	public int executeUpdate2(String iQuery) throws CodedException {
		Statement statement = null;
		int numberOfRowsAffected = 0;
		
		try {
			// A null query returns 0 without touching the connection.
			if (iQuery == null){
				numberOfRowsAffected =  0;
			}else{
				statement = connection.createStatement();
				numberOfRowsAffected = statement.executeUpdate(iQuery);
			} 
		} catch (SQLException e) {
			// Only need to trap exception to propagate it.
			throw new CodedException(e.getMessage(), e );

		}finally{
			// A failure on close is dropped so that it never hides the row count or the exception
			// already thrown.
			try {
				if (statement != null){
					statement.close();
				}
			} catch (SQLException e) {
				//ignore this exception
			}			
		}		
		
		return numberOfRowsAffected;
	}	
	
	public int selectInt(String iQuery, String iTableName) throws CodedException {
		Statement statement = null;
		
		ResultSet resultSet = null;
		int selectedInt = 0;
		
		// The SQL text is built from a decoded piece, then iQuery, then another decoded piece,
		// then iTableName, in that order.
		iQuery = StringDecoder.decode("") + iQuery + StringDecoder.decode("") + iTableName;
		
		try {
			
			statement = connection.createStatement();
			resultSet = statement.executeQuery( iQuery );
			

			// Only the first column of the first row is read, so an empty result gives 0, the same
			// as a stored zero.
			if (resultSet.next()) selectedInt = resultSet.getInt(1);
		} catch (SQLException e) {
			// Only need to trap exception to propagate it.
			throw new CodedException(e.getMessage(), e );
			
		}finally{
			// Closing the Statement also closes the ResultSet it produced.
			try {
				if (statement != null){
					statement.close();
				}
			} catch (SQLException e) {
				//ignore this exception
			}			
		}
		
		return selectedInt;
	}		
}
