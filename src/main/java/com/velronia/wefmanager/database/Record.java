/*
 * Record row type that inherits all of its behaviour from DbRecord and can be bound to a JDBC
 * connection.
 */
package com.velronia.wefmanager.database;

import java.sql.Connection;

public class Record extends DbRecord {

	public Record() {
		super();
	}
	
	public Record(Connection connection) {
		super(connection);
	}

}
