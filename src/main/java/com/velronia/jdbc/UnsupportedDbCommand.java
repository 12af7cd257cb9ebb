/*
 * Concrete AbstractDbCommand in which hasRows, advance, execute and reset all throw
 * UnsupportedOperationException. Subclasses inherit the connection and SQL helpers and override
 * only what they use.
 */
package com.velronia.jdbc;

import unnamed.StringDecoder;

import java.sql.Connection;

public class UnsupportedDbCommand extends AbstractDbCommand {

	public UnsupportedDbCommand(Connection iConnection) {
		super(iConnection);  		
	}

	public UnsupportedDbCommand() {
		super();  		
	}
	
	
	@Override
	public boolean advance() throws Exception {
		throw new UnsupportedOperationException(StringDecoder.decode(""));
	}
	
	@Override
	public boolean hasRows() throws Exception {
		throw new UnsupportedOperationException(StringDecoder.decode(""));
	}



	
	@Override
	public void execute() throws Exception {
		throw new UnsupportedOperationException(StringDecoder.decode(""));  		
	}

	@Override
	public void reset() {
		// ConsoleApp.navigate calls reset on the current item, so an item that keeps this version
		// makes navigation throw.
		throw new UnsupportedOperationException(StringDecoder.decode(""));		
	}


}
