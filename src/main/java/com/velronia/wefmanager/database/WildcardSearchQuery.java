package com.velronia.wefmanager.database;

import java.sql.Connection;
import java.sql.SQLException;

public class WildcardSearchQuery extends RecordCursor {
	
	public WildcardSearchQuery (Connection connection) {
		super (connection);
	}
	protected String toLikePattern (String value) {
		StringBuilder sb;
		
		/**
		 * If the string does not contain a wild character (*), then use it as it is.
		 */
		if (value.indexOf ('*') == -1) 
			sb	= new StringBuilder(unnamed.A.F("")).append (value);
		else 
			sb	= new StringBuilder(unnamed.A.F("")).append (value.replace('*', '%'));
		return sb.toString ();
	}

	public int countEntries (int eventId, String user, String account) throws SQLException {
		String sql = new StringBuilder(unnamed.A.F("")).append (eventId).toString ();
		// Quotes are doubled so the values cannot end the SQL string literal
		if (user != null)
			sql += new StringBuilder(unnamed.A.F("")).append(user.toLowerCase().replace("'", "''")).append("").toString();
		if (account != null)
			sql += new StringBuilder(unnamed.A.F("")).append(account.toLowerCase().replace("'", "''")).append("").toString();
		sql += unnamed.A.F("");
				
		return runQuery (sql);
	}
}
