package com.velronia.sradef.records;

import java.sql.Connection;

/** Base of ReadOnlyRecord: a list of records read over one connection */
public class RecordList {

	protected Connection connection;

	/**
	 * Keeps the connection for subclasses. It is neither opened nor closed here.
	 */
	public RecordList(Connection connection) {
		this.connection = connection;
	}
}
