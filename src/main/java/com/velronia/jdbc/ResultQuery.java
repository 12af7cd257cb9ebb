package com.velronia.jdbc;

import com.velronia.license.log.PerfLog;
import unnamed.StringDecoder;

import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Read-only result query; rows are returned as strings.
 */
public class ResultQuery {
	protected Connection connection;
	protected ResultSet resultSet;
	protected ResultSetMetaData metaData;
	protected Statement statement;
	
	private static final String queryName = "GenericSelectQuery";

	
	
	
	public ResultQuery(Connection iConnection) {    
		this.connection = iConnection;
	}
	
	/** Closes the result set and statements created. */
	public void close() throws SQLException {
		resultSet.close();
		statement.close();
	}
	
	/** Creates a list of the next happening row and returns it.  If there are no more rows then it returns a null. 
	 * @throws SQLException */
	public List<String> nextRow() throws SQLException {
		List list = null; 

		if (resultSet.next()){
			list = new ArrayList<String>();
			int columnCount = metaData.getColumnCount();

			for (int i=1; i<=columnCount; i++ ){				
				list.add( resultSet.getString(i));
			}

		}

		return list;
	}
	
	
	
	/** Prepares the query, binds the given parameters in order and executes it.
	 * @throws SQLException */
	public void executeWithParams(String iQuery, List<Object> paramsList) throws SQLException  {
		Object item = null;
		
		statement = connection.prepareStatement(iQuery);
		
		// Logging/validation
		ParameterMetaData meta = ((PreparedStatement)statement).getParameterMetaData();		
		int paramMetaCount = meta.getParameterCount();				
		int paramCount = paramsList.size();

		if (paramMetaCount != paramCount){
			PerfLog.log(PerfLog.WARN, this, StringDecoder.decode("") + iQuery);
		}

		// Lastly, process SQL
		for (int i=1; i<=paramCount; i++){
			item = paramsList.get(i-1);
			String typeName = meta.getParameterTypeName(i);


			if (item instanceof java.sql.Timestamp){
				((PreparedStatement)statement).setTimestamp(i, (Timestamp)item);
			}else {
				// Object covers most cases 
				((PreparedStatement)statement).setObject(i, item);
			}


			PerfLog.log(PerfLog.DEBUG, queryName, typeName);
		}  		

		// Execute and read resultSet
		resultSet = ((PreparedStatement)statement).executeQuery();
		metaData = resultSet.getMetaData();				
	}	

	/** 
	 * Executes a given resultQuery (i.e. select query with no parameters).
	 * @throws SQLException 
	 * */
	public void executeQuery2(String iQuery) throws SQLException  {
		statement = connection.createStatement();
		resultSet = statement.executeQuery(iQuery);
		metaData = resultSet.getMetaData();						
	}	

}
