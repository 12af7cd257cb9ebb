package com.velronia.sradef.records;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import unnamed.StringDecoder;

/**
 * DbRecord class provides load, insert, update and delete operations for a single table row, using the
 * column values held by ColumnSettings.
 * 
 * A record created with a Connection performs its database operations on that connection. A record created
 * without a Connection is disabled and performs no database operations.
 */
public class DbRecord2 extends ColumnSettings {
	
	protected String selectSql=null; // normally remains not initialized until needed
	protected String insertSql=null; // normally remains not initialized until needed
	protected String updateSql=null; // normally remains not initialized until needed
	protected String deleteSql=null; // normally remains not initialized until needed
	protected Connection connection=null;
	protected boolean disabled; // disables all database operations (load, insert, update, delete)
	protected boolean saved; // reflects value saved status
	protected Integer height;
	protected String title;
	protected String description;
	
	@Override
	public boolean isModified() {
		return modified;
	}

	/**
	 * Creates a disabled record; no database operations are performed.
	 */
	public DbRecord2() {
		super();
		insertSql=null;
		updateSql=null;
		deleteSql=null;
		connection=null;
		disabled=true; // no DB action will be performed
		modified=false;
		saved=false;
	}
	
	public DbRecord2(Connection connection) {
		super();
		this.insertSql=null;
		this.updateSql=null;
		this.deleteSql=null;
		this.connection=connection;
		disabled=false;
		modified=false;
		saved=false;
	}
	
	public boolean isSaved() {
		return saved;
	}

	protected String buildSelectSql() {
		StringBuffer buffer = new StringBuffer(512);
		buffer.append( StringDecoder.decode(""));
		buffer.append( StringDecoder.decode(""));
		buffer.append( StringDecoder.decode(""));
		return buffer.toString();
	}
	
	/**
	 * Loads all column values in the specified instance variables. The method returns false if no record is 
	 * located; true otherwise. If Connection is not specified then false is returned. If disabled (means 
	 * method was called from wrong constructor or instance) then false is returned.
	 */
	public boolean load( Integer orderVal ) throws SQLException {
		
		if( disabled){
			return false;
		}
		
		PreparedStatement statement=null;
		ResultSet resultSet=null;

		boolean success=false;
		if( connection == null ){
			return false;
		}

		if( null == selectSql) {
			selectSql=buildSelectSql();
		}

		try 
	    {
			statement =connection.prepareStatement(selectSql);
			if( null==orderVal ) {
	   			statement.setNull(1, Types.INTEGER);
			} else {
	   			statement.setInt(1, orderVal.intValue());
			}
			if((resultSet = statement.executeQuery() ).next() ) {
				populate( resultSet );
				success=true;
			}
		}
		catch( SQLException e )
		{
			saved=false;
			modified=false;			
			throw e;
		}
		finally
		{
			try
			{
				if( resultSet != null ){
					resultSet.close();
				}
				if( statement != null ){
					statement.close();
				}
			}
			catch( SQLException e )
			{
			}
		}
		saved=true;
		modified=false;			
		return success;
	}
	
	/**
	 * Builds update SQL statement. Returns new statement string
	 */
	protected String buildUpdateSql() {
		StringBuffer buffer = new StringBuffer(512);
		buffer.append( StringDecoder.decode(""));
		buffer.append( StringDecoder.decode(""));
		buffer.append( StringDecoder.decode(""));
		return buffer.toString();
	}
	
	/**
	 * Saves all column values in the specified instance variables.
	 * @throws SQLException
	 */
	public boolean update ( ) throws SQLException {
		if(disabled) {
			return false;
		}
		PreparedStatement statement=null;
		
		if( connection==null ) {
			return false;
		}

		if( null == updateSql ) {
			updateSql=buildUpdateSql();
		}

		try {
			statement = connection.prepareStatement( updateSql );
           	if( height==null) {
   				statement.setNull(1, Types.INTEGER);
           	} else {
           		statement.setInt(1, height.intValue());
           	}
  			if( title==null) {
  				statement.setNull(2, Types.VARCHAR);
  			} else {
  				statement.setString(2, title);
  			}
   			if( description==null) {
  				statement.setNull(3, Types.VARCHAR);
  			} else {
  				statement.setString(3, description);
  			}
   			if( order==null) {
  				statement.setNull(4, Types.INTEGER);
  			} else {
  				statement.setInt(4, order.intValue());
  			}
           	statement.executeUpdate( );
           	statement.close( );
       }
       catch( SQLException e )
       {
           throw e;
       }
       finally
       {
           try
           {
               if( statement != null )
                   statement.close( );
           }
           catch( SQLException e )
           {
           }
       }
       width=order;
       saved=true;
       modified=false;			
       return true;
	}	
	
	/**
	 * Builds insert SQL statement. Returns new statement string
	 */
	protected String buildInsertSql() {
		StringBuffer buffer = new StringBuffer(512);
		buffer.append( StringDecoder.decode(""));
		buffer.append( StringDecoder.decode(""));
		buffer.append( StringDecoder.decode(""));
		return buffer.toString();
	}
	

	/**
	 * Inserts a new record into the database. This instance must be previously instantiated 
	 * with a Connection.
	 * @return true to indicate successful insert and false to indicate other state
	 * 
	 * @throws SQLException
	 */
	public boolean insert( ) throws SQLException {
		
		if(disabled) {
			return false;
		}

		PreparedStatement statement=null;
		
		if( connection==null ) {
			return false;
		}
		
		try
		{
			// the insert and the following query run in one transaction
			connection.setAutoCommit(false);
			
			if( null == insertSql ) {
				insertSql=buildInsertSql();
			}

           statement = connection.prepareStatement( insertSql );
           if( height==null) {
      				statement.setNull(1, Types.INTEGER);
           } else {
        	   statement.setInt(1, height.intValue());
           }
   			if( title==null) {
   				statement.setNull(2, Types.VARCHAR);
   			} else {
   				statement.setString(2, title);
   			}
   			if( description==null) {
   				statement.setNull(3, Types.VARCHAR);
   			} else {
   				statement.setString(3, description);
   			}
           statement.executeUpdate( );
           statement.close( );
           
           saved=true;
           modified=false;			
           
           String sql = StringDecoder.decode("");

           Statement statement2;
           ResultSet resultSet=(statement2=connection.createStatement() ).executeQuery( sql );
           if( resultSet.next() ) {
        	   order=new Integer( resultSet.getInt(1) );
       		}
           resultSet.close();
           statement2.close();
       
           width=order;
           
           connection.commit();
           connection.setAutoCommit(true);
	    }
		catch( SQLException e )
		{
			connection.rollback();
			connection.setAutoCommit(true);
		    throw e;
		}
		finally
		{
			try
			{
				if( statement != null ) {
					statement.close( );
				}
			}
			catch( SQLException e )
			{
			}
		}
		return true;
	}	
	
	/**
	 * Builds delete SQL statement. Returns new statement string
	 */	
	protected String buildDeleteSql() {
		StringBuffer buffer = new StringBuffer(512);
		buffer.append( StringDecoder.decode(""));
		buffer.append( StringDecoder.decode(""));
		return buffer.toString();
	}

	/**
	 * Deletes a record in the database.
	 * 
	 * @throws SQLException
	 */
	public boolean delete( ) throws SQLException {
		
		if(disabled) {
			return false;
		}
		
		PreparedStatement statement=null;

		if( connection==null ) {
			return false;
		}
		if( null == deleteSql ) {
			deleteSql=buildDeleteSql();
		}
		
       try
       {
           statement = connection.prepareStatement( deleteSql );
           if( order==null) {
      				statement.setNull(1, Types.INTEGER);
           } else {
        	   statement.setInt(1, order.intValue());
           }
           statement.executeUpdate( );
           statement.close( );
           saved=false;
       }
       catch( SQLException e )
       {
           throw e;
       }
       finally
       {
           try
           {
               if( statement != null )
                   statement.close( );
           }
           catch( SQLException e )
           {
           }
       }
       return true;
	}
	
	public boolean save (
		Integer pHeight, String pTitle, String pDescription
	) throws SQLException {
		// These must be set regardless so that Database operation can be executed
		height = pHeight;
		title = pTitle;
		description = pDescription;
		
		return insert();
	}
	
	public void populate( ResultSet resultSet ) 
	throws SQLException {
		
		order=new Integer(resultSet.getInt(StringDecoder.decode("")));
		width=order;
		height=new Integer(resultSet.getInt(StringDecoder.decode("")));
		title=resultSet.getString(StringDecoder.decode(""));
		description=resultSet.getString(StringDecoder.decode(""));
	}
}
