package com.velronia.beans.parse;

import java.util.HashMap;
import java.util.Map;

/**
 * A row source that translates its header columns to property names
 * through a Map, with the source column as the key and the property
 * name as the value.
 */
public class MapRowSource<T> extends BeanRowSource<T> {
	/**
	 * Key is the upper-cased column name, value is the property name.
	 */
	private Map<String, String> columnMap = new HashMap<String, String>(); 

	@Override
	protected String getColumnValue(int pendex) {
		if (pendex < columns.length) {
			return columnMap.get(columns[pendex].toUpperCase());
		} else {
			return null;
		}
	}
	
	
	public Map<String, String> getColumnMap(){
		return columnMap;
	}
	
	public void addMappings(Map<String, String> mappings){
		for(String key: mappings.keySet()) {
			columnMap.put(key.toUpperCase(), mappings.get(key));
		}
	}
}
