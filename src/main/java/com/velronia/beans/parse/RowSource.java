package com.velronia.beans.parse;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.IOException;

import au.com.bytecode.opencsv.CSVReader;

public interface RowSource<T> {
	PropertyDescriptor descriptorAt(int pendex) throws IntrospectionException;
	T createInstance() throws InstantiationException, IllegalAccessException;

	/**
	 * Lets the source read what it needs from the reader before the rows are parsed.
	 */
	void load(CSVReader reader) throws IOException;
}
