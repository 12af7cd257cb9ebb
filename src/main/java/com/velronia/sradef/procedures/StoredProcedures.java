package com.velronia.sradef.procedures;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class StoredProcedures {
	public List<String> listValues(Connection con) throws SQLException {
		List<String> result = new ArrayList<String>();
	 
	ResultSet rs = con.createStatement().executeQuery(StringDecoder.decode(""));
    
    while(rs.next()) {
    	result.add(rs.getString(1));
    }
  
    return result;
}
	
	public void callProcedure(Connection con, String procName, String parameter) throws SQLException{
		
		CallableStatement callableStatement = con.prepareCall(StringDecoder.decode(""));
	       callableStatement.setString(1, procName);
	      callableStatement.setString(2,parameter);
	      callableStatement.setShort(3, (short) 0);
	      
	      callableStatement.execute();
	      callableStatement.close();
	}
	
	public void callProcedure(Connection con, String procName) throws SQLException{
		
		CallableStatement callableStatement = con.prepareCall(StringDecoder.decode(""));
		CallableStatement cstmt = callableStatement;
	       callableStatement.setString(1, procName);
	      
	      callableStatement.execute();
	      cstmt.close();
	}
}
