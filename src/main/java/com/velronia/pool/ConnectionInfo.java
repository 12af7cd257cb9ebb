package com.velronia.pool;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stores information about a connection 
 */
class ConnectionInfo {

	final static int ACQUIRED = 1;
	final static int RELEASED = 2;
	
	/*
	 * Identifies the type of entry, 1 for acquired and 2 for released 
	 */
	int type; 
	
	/*
	 * Time when the connection was acquired 
	 */
	long timestamp ;
	
	/**
	 * The stack track of the location where the connection was first
	 * acquired. 
	 */ 
	String stackTrace ;
	
	String description ;
	
	final ConnectionPool pool;

	
	ConnectionInfo( ConnectionPool self, int type ) {
		this( self, type, null);
	}
	ConnectionInfo( ConnectionPool self, int type, String description ) {
		this.pool = self;
		this.type = type ;
		this.description = description ;
		if ( type == ACQUIRED ) {
			this.timestamp = System.currentTimeMillis() ;
			Throwable t = new Throwable();
			t.fillInStackTrace();
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter( sw );
			t.printStackTrace( pw );
			stackTrace =  sw.toString();
		}
	}
}
