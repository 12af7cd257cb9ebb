package com.velronia.cache4;

/**
 * One record of a {@link DataStore}: an id, a group, a name and a size.
 */
public class CacheEntry {

	final int id;
	final String group;
	final String name;
	final int size;

	public CacheEntry(final int id, final String group, final String name, final int size) {
		this.id = id;
		// Null group or name become empty strings, so toLine never writes "null".
		this.group = group == null ? "" : group;
		this.name = name == null ? "" : name;
		this.size = size;
	}

	public int getId() {
		return id;
	}

	/** The record as a line of the data file: the fields separated by tabs */
	String toLine() {
		// Tabs inside group and name become spaces so every line keeps four fields; "a\tb" is
		// stored as "a b".
		return id + "\t" + group.replace('\t', ' ') + "\t" + name.replace('\t', ' ') + "\t" + size;
	}

	static CacheEntry fromLine(final String line) {
		// Limit -1 keeps trailing empty fields, so a line with an empty name still splits into
		// four.
		final String[] f = line.split("\t", -1);
		return new CacheEntry(Integer.parseInt(f[0]), f[1], f[2], Integer.parseInt(f[3]));
	}
}
