/*
 * Pairs an input DbRecord with an output DbRecord. The input starts as a record built from null,
 * while the output stays null until setOutput.
 */
package com.velronia.sradef.export;

import com.velronia.sradef.records.DbRecord;

/**
 * Holds input and output records
 */
public class PayloadHolder
{
	private DbRecord input;
	private DbRecord output;
	
	public PayloadHolder() {
		input = new DbRecord(null);
	}
	
	public DbRecord getInput() {
		return input;
	}
	public void setInput(DbRecord input) {
		this.input = input;
	}
	public DbRecord getOutput() {
		return output;
	}
	public void setOutput(DbRecord output) {
		this.output = output;
	}
}
