package com.velronia.beans.parse;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.IOException;

import com.velronia.common.beans.RowReader;

public interface RowSource<T> {
	PropertyDescriptor descriptorAt(int pendex) throws IntrospectionException;
	T createInstance() throws InstantiationException, IllegalAccessException;

	/**
	 * Lets the source read what it needs from the reader before the rows are parsed.
	 */
	void load(RowReader reader) throws IOException;
}
