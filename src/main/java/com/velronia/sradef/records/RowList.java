/*
 * Runs a query and loads each row into a ShareTicket through populate, keeping them in the
 * inherited rows vector. It then resets position to 0 and returns the row count.
 */
package com.velronia.sradef.records;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import unnamed.StringDecoder;

public class RowList extends RecordSet
{
	public int	loadRows( String p_strSQLStmt ) throws SQLException
	{
		Statement	stmt 			= null;		
		ResultSet	rst					= null;
		
		p_strSQLStmt = StringDecoder.decode("") + p_strSQLStmt + "";
		
		try
		{
			stmt = this.connection.createStatement();
		
			rst = stmt.executeQuery( p_strSQLStmt );
		
			// Starts with room for 100 rows and grows by 100 at a time.
			rows = new Vector<ShareTicket>( 100, 100 );

			ShareTicket ts;
			while( rst.next())
			{
				ts = new ShareTicket(connection);
				ts.populate( rst );
				rows.addElement( ts );
			}
		}
		catch( SQLException E )
		{
			throw E;
		}
		finally
		{
			// Errors while closing are swallowed so they neither hide a query exception nor stop a
			// successful load from returning.
			try
			{
				if( stmt != null )			{	stmt.close(); 		}
				if( rst != null )				{  rst.close(); 	}
			}
			catch( SQLException E )
			{
			}
		}
		// Reached only on success, because query errors are rethrown above.
		position = 0;
		return rows.size();
	}

  public RowList(Connection p_conn)
  {
  	super(p_conn);
  }
}
