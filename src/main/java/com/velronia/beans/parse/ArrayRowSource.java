package com.velronia.beans.parse;

import java.io.IOException;

import com.velronia.common.beans.RowReader;

public class ArrayRowSource<T> extends BeanRowSource<T> {
	private String[] values = new String[0];
	
	@Override
	public void load(RowReader reader) throws IOException {		
	}
	
	public String[] getValues(){
		return values != null?((String[]) values.clone()):null;
	}

	@Override
	protected String getColumnValue(int pendex) {
		return (values != null) && (pendex < values.length) ? values[pendex]: null;
	}
	
	public void setValues(String[] values){
		this.values = values != null ? values.clone() : null;
	}
}
