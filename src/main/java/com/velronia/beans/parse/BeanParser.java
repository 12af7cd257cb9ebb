/*
 * Turns CSV rows into beans: parseAll lets the row source consume what it needs from the reader,
 * then builds one bean per remaining row. For each cell, the source's descriptorAt picks the
 * property, prepareText may trim the text, convertValue turns it into the property type through a
 * PropertyEditor, and the property's write method stores it. Editors found by type are kept in a
 * per-parser cache, so one editor instance is reused for every value of that type.
 */
package com.velronia.beans.parse;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import au.com.bytecode.opencsv.CSVReader;

import unnamed.StringDecoder;

public class BeanParser<T> {

	/**
	 * Cache of property editors by property type.
	 */
	private Map<Class<?>, PropertyEditor> editorCache = null;

	/**
	 * With no editor the raw string is passed on, so the write method must then accept a String or
	 * the reflective call fails.
	 */
	protected Object convertValue(String value, PropertyDescriptor property) throws InstantiationException, IllegalAccessException {
		PropertyEditor editor = findPropertyEditor(property);
		if (editor != null) {
			// setAsText and getValue must stay back to back, because an editor taken from the
			// cache is shared across calls.
			editor.setAsText(value);
			return editor.getValue();
		}
		return value;
	}

	
	/**
	 * An editor class named on the descriptor wins and is instantiated fresh on each call;
	 * otherwise the editor is looked up, and cached, by property type.
	 */
	protected PropertyEditor findPropertyEditor(PropertyDescriptor property) throws InstantiationException, IllegalAccessException {
		Class clazz = property.getPropertyEditorClass();
		if (clazz != null) {
			return (PropertyEditor) clazz.newInstance();
		}
		
		return getEditor(property.getPropertyType());	
	}

	protected T populateBean(RowSource<T> source, String[] values) throws IllegalAccessException, InvocationTargetException, InstantiationException, IntrospectionException{
		T bean = source.createInstance();
		
		// Cells past the header width or under blank header columns get a null descriptor and are
		// skipped; header columns beyond a short row leave their properties at the bean's
		// defaults.
		for (int pendex = 0; pendex < values.length; pendex++){
			PropertyDescriptor property = source.descriptorAt(pendex);
			if (property != null) {
				Object value = convertValue(prepareText(values[pendex], property), property);				
				property.getWriteMethod().invoke(bean, new Object[] {value});
			}
		}
		
		return bean;
	}
	
	private void cacheEditor(Class<?> clas, PropertyEditor e){
		if (e != null) editorCache.put(clas, e);
	}
	
	private String prepareText(String value, PropertyDescriptor property) {
		if (shouldTrim(property)) {
			return value.trim();
		} else {
			return value;
		}
	}

	private boolean shouldTrim(PropertyDescriptor property) {
		// Trims unless the property type's fully qualified class name contains a decoded marker
		// string.
		return property.getPropertyType().getName().contains(StringDecoder.decode(""))?false:true;
	}

	public List<T> parse(RowSource<T> source, Reader inputReader){
		// Wraps the reader in a CSVReader with the library's default separator and quote settings.
		return parseAll(source, new CSVReader(inputReader));
	}
	

	
	public List<T> parseAll(RowSource<T> source, CSVReader reader){
		try {
			// load must run before the loop: for BeanRowSource it consumes the header row, so the
			// header is not parsed as a bean.
			source.load(reader);
			List<T> list = new ArrayList<T>();
			String[] values = null;
			while ((values = reader.readNext()) != null){
				T bean = populateBean(source, values);
				list.add(bean);
			}
			return list;
		} catch(Exception e){
			throw new RuntimeException(StringDecoder.decode(""), e);
		}
	}
	
	/**
	 * Gets a property editor.
	 * 
	 * @param clazz the property type
	 * 
	 * @return the property editor or null if one was not found
	 */
	private PropertyEditor getEditor(Class<?> clazz) {
		// The cache is created lazily on the first type lookup.
		if (editorCache == null){
			editorCache = new HashMap<Class<?>, PropertyEditor>();
		}
		PropertyEditor e = editorCache.get(clazz);
		if (e == null) {
			e = PropertyEditorManager.findEditor(clazz);
			// Only non-null editors are cached, so a type without an editor is searched for again
			// on every value.
			cacheEditor(clazz, e);
		}
		
		
		return e;
	}

}
