/*
 * Row source that takes property names from the CSV header row and maps each column to a bean
 * property by name, ignoring case and surrounding spaces. The descriptor map is built from the
 * bean class once, on the first lookup. setBeanClass must therefore be called before parsing, and
 * a later change of class does not rebuild the map. createInstance needs a constructor that
 * Class.newInstance can call without arguments.
 */
package com.velronia.beans.parse;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import au.com.bytecode.opencsv.CSVReader;

public class BeanRowSource<T> implements RowSource<T> {
	protected Map<String, PropertyDescriptor> descriptorMap = null; 
	protected Class<T> beanClass;
	protected String[] columns;

	/**
	 * Loads the first row as its columns.
	 *  
	 * @param reader
	 * @throws IOException
	 */
	@Override
	public void load(CSVReader reader) throws IOException {
		// Reading the header advances the reader, so the parser's row loop starts at the first
		// data row; an empty input leaves columns null and every column unmapped.
		columns = reader.readNext();
	}

	private PropertyDescriptor[] getPropertyDescriptors2(Class <T> clazz) throws IntrospectionException{
		BeanInfo info = Introspector.getBeanInfo(clazz);
		return info.getPropertyDescriptors();
	}

	@Override
	public T createInstance() throws InstantiationException, IllegalAccessException {
		return beanClass.newInstance();
	}

	public Class<T> getBeanClass(){
		return beanClass;
	}
	
	/**
	 * Returns the property name for a column; override this method to translate it.
	 * 
	 * @param pendex
	 * @return the property name, or null if there is none
	 */
	protected String getColumnValue(int pendex){
		// An index past the header returns null, which descriptorAt treats as no property.
		return ((columns != null) && (pendex < columns.length)) ? columns[pendex] : null ;
	}
	
	protected PropertyDescriptor descriptorFor(String field) throws IntrospectionException {
		if (descriptorMap == null) descriptorMap = buildDescriptorMap(getBeanClass());
		// Example: the header " First " becomes FIRST and matches the property first, whose key
		// was built the same way.
		return descriptorMap.get(field.toUpperCase().trim());
	}
	
	@Override
	public PropertyDescriptor descriptorAt(int pendex) throws IntrospectionException {
		String field;
		// Blank or whitespace-only header names map to no property.
		if (((field = getColumnValue(pendex)) != null) &&  (field.trim().length() > 0)){
			return descriptorFor(field); 
		} else {
			return null;
		}
	}
	
	protected boolean matchesName(String name, PropertyDescriptor descriptor){
		// Exact, case-sensitive comparison against the trimmed name, stricter than the map lookup
		// in descriptorFor.
		return descriptor.getName().equals(name.trim());
	}

	protected Map<String, PropertyDescriptor> buildDescriptorMap(Class<T> clazz) throws IntrospectionException{
		Map<String, PropertyDescriptor> map = new HashMap<String, PropertyDescriptor>();
		// Introspects the class returned by getBeanClass(). Property names that differ only in
		// case collide on one upper-cased key, and the last one put wins.
		for (PropertyDescriptor descriptor: getPropertyDescriptors2(getBeanClass())){
			map.put(descriptor.getName().toUpperCase().trim(), descriptor);
		}
		return map;
	}
	
	public void setBeanClass(Class<T> beanClass){
		this.beanClass = beanClass;
	}
}
