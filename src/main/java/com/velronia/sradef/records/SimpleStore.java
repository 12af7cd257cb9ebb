package com.velronia.sradef.records;

import java.sql.Connection;

/**
 * The list of records a page queries with one condition and hands to its view as it is.
 */
public class SimpleStore extends RecordList3 {

	/**
	 * Only passes the connection on; all behavior comes from RecordList3.
	 */
	public SimpleStore(Connection connection) {
		super(connection);
	}
}
