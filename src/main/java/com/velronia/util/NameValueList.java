/*
 * Keeps name/value pairs in insertion order, allows duplicate names, and looks them up by name
 * with a linear scan or by position.
 */
package com.velronia.util;

import java.util.ArrayList;

public class NameValueList {
	ArrayList<NamedValue> entries;

	public NameValueList() {
		entries = new ArrayList<NamedValue>();
	}

	public NameValueList(int size) {
		entries = new ArrayList<NamedValue>(size);
	}

	public void add(String key, Object value) {
		NamedValue entry = new NamedValue(key, value);
		this.entries.add(entry);
	}

	/**
	 * An out-of-range index throws IndexOutOfBoundsException from ArrayList.get here, unlike
	 * valueAt and nameAt.
	 */
	public void set(int index, Object value) {
		NamedValue entry = this.entries.get(index);
		if (entry != null) {
			entry.setValue(value);
		}
	}

	/**
	 * With duplicate names the first pair added wins; an unmatched name yields null, just as a
	 * stored null value does.
	 */
	public Object get(String name) {
		for (int i = 0; i < entries.size(); i++) {
			if (entries.get(i).getKey().equals(name)) {
				return entries.get(i).getValue();
			}
		}
		return null;
	}

	public int size() {
		return entries.size();
	}

	/**
	 * An out-of-range position yields null instead of throwing.
	 */
	public Object valueAt(int position) {
		try {
			return entries.get(position).getValue();
		} catch (IndexOutOfBoundsException iobe) {
			return null;
		}
	}

	/**
	 * An out-of-range position yields an empty string, not null.
	 */
	public String nameAt(int position) {
		try {
			return entries.get(position).getKey();
		} catch (IndexOutOfBoundsException iobe) {
			return "";
		}
	}
}
