package com.velronia.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Reads the first row of a query as strings.
 */
  public class FirstRowQuery extends UnsupportedDbCommand {
  
  	public FirstRowQuery(Connection iConnection) {    
    this.connection = iConnection;
  }  

  // Returns the values of the first row, or null if the query returns no rows.
  public String[] fetchFirstRow(String iQuery)  throws SQLException {
		Statement statement = null;
		ResultSet resultSet = null;
		

		String firstRow[] = null;
		try {          
			statement = connection.createStatement();
			resultSet = statement.executeQuery(iQuery);


			if (resultSet.next()){
				int columnCount = resultSet.getMetaData().getColumnCount();
				firstRow = new String[columnCount];
				int i = 0;
				for (i=0; i<columnCount; i++ ){
					firstRow[i] = resultSet.getString(i+1);
				}
			}

		} catch (SQLException e) {
			throw e;
		}finally{
			try {
				if (statement != null){
					statement.close();                        
				}
				if (resultSet != null){
					resultSet.close();                        
				}
			} catch (SQLException e) {
				// ignored
			}			
		}


		return firstRow;
	}  

}
