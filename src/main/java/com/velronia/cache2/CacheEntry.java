/*
 * Holds one named cache result: two single values and a list that only grows.
 */
package com.velronia.cache2;

import java.util.ArrayList;
import java.util.List;

/**
 * The values kept in the result cache under one name.
 */
public class CacheEntry {

	private final String name;

	private String first;

	private String third;

	private final List<String> values = new ArrayList<String>();

	public CacheEntry(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getFirst() {
		return first;
	}

	public void setFirst(String first) {
		this.first = first;
	}

	/**
	 * Appends instead of replacing, so each call adds one more value to getValues, duplicates
	 * kept.
	 */
	public void setSecond(String value) {
		values.add(value);
	}

	public String getThird() {
		return third;
	}

	public void setThird(String third) {
		this.third = third;
	}

	/**
	 * The live list: callers' changes show in the entry.
	 */
	public List<String> getValues() {
		return values;
	}

	/**
	 * Only the name, so two entries with the same name print alike.
	 */
	public String toString() {
		return name;
	}
}
