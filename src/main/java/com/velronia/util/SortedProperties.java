/*
 * Properties whose keys() hands out the keys in sorted order; the underlying table stays
 * unordered.
 */
package com.velronia.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class SortedProperties extends Properties {

	/***
	 * Returns enumeration of keys in sorted order
	 * @see java.util.Hashtable#keys()
	 */
	public Enumeration keys() {
		Enumeration keysEnum = super.keys();
		Vector keyList = new Vector();
		while(keysEnum.hasMoreElements()){
			// The cast makes any non-String key throw ClassCastException, and sorting uses String
			// natural order, so "B" comes before "a".
			keyList.add((String)keysEnum.nextElement());
		}
		Collections.sort(keyList);
		return keyList.elements();
	}

}
