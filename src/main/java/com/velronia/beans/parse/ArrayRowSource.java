/*
 * Row source whose column names come from an array set through setValues instead of the CSV
 * header; load reads nothing, so the parser treats every row of the reader as data.
 */
package com.velronia.beans.parse;

import java.io.IOException;

import au.com.bytecode.opencsv.CSVReader;

public class ArrayRowSource<T> extends BeanRowSource<T> {
	private String[] values = new String[0];
	
	@Override
	public void load(CSVReader reader) throws IOException {		
	}
	
	public String[] getValues(){
		// A copy is returned and stored, so callers and this source never share one array; null
		// stays null.
		return values != null?values.clone():null;
	}

	@Override
	protected String getColumnValue(int pendex) {
		// An index past the end of the array gives null, which makes the parser skip that column.
		return (values != null) && (pendex < values.length) ? values[pendex]: null;
	}
	
	public void setValues(String[] values){
		this.values = values != null ? values.clone() : null;
	}
}
