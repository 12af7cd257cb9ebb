/*
 * Runs SQL and stored-procedure calls over a JDBC connection the caller supplies, with statement
 * text from decoded strings, and exports each user table to its own file.
 */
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
	 
	// Each row's first column is added in result order, and no rows gives an empty list.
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
	      // The third parameter is bound as zero in this method.
	      callableStatement.setShort(3, (short) 0);
	      
	      callableStatement.execute();
	      callableStatement.close();
	}
	
	public void callProcedure(Connection con, String procName) throws SQLException{
		
		CallableStatement callableStatement = con.prepareCall(StringDecoder.decode(""));
		// cstmt and callableStatement are the same statement, so closing cstmt closes it.
		CallableStatement cstmt = callableStatement;
	       callableStatement.setString(1, procName);
	      
	      callableStatement.execute();
	      cstmt.close();
	}

	/** Exports every user table of the connection's database to a file TABLE.del in the folder */
	public void dumpTables(Connection con, String folder) throws SQLException {
		List<String[]> tables = new ArrayList<String[]>();
		ResultSet rs = con.getMetaData().getTables(null, null, "%", new String[] {"TABLE"});
		while (rs.next()) {
			tables.add(new String[] {rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME")});
		}
		// All names are gathered and the metadata result set is closed before any export runs.
		rs.close();
		for (String[] t : tables) {
			CallableStatement cs = con.prepareCall("CALL SYSCS_UTIL.SYSCS_EXPORT_TABLE(?, ?, ?, NULL, NULL, NULL)");
			cs.setString(1, t[0]);
			cs.setString(2, t[1]);
			// Folder "out" and table ORDERS give out/ORDERS.del, made absolute against the working
			// directory.
			cs.setString(3, new java.io.File(folder, t[1] + ".del").getAbsolutePath());
			cs.execute();
			cs.close();
		}
	}
}
