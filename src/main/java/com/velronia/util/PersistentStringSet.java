/*
 * Keeps a set of strings in memory and ties it to the file a subclass returns from file(). load
 * passes the set and that file to FileUtils2.transferLines with the flag true, or calls initEmpty
 * when the file does not exist. save makes the same call with false and only logs an IOException.
 * Changes from add and remove reach the file only when save is called.
 */
package com.velronia.util;

import com.velronia.license.log.PerfLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.StringDecoder;

/**
 *  
 * This abstract class maintains a set of strings backed by a file.
 *
 */

public abstract class PersistentStringSet {

	protected abstract void initEmpty();

	protected abstract File file();

	public List<String> toSortedList() {
		ArrayList<String> list = new ArrayList<String>();
		list.addAll(entries);
		Collections.sort(list);
		return list;
	}

	protected Set<String> entries = new HashSet<String>();

	public boolean contains(String email) {
		return entries.contains(email);
	}

	public boolean remove(String key) {
		return entries.remove(key);
	}

	public void save() {
		try {
			FileUtils2.transferLines(entries, file(), false);
		} catch (IOException ioe) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode(EMPTY) + file() + StringDecoder.decode(EMPTY) + ioe.getMessage());
		}

	}

	public boolean add(String entry, boolean toLowerCase) {
		// Lowercasing happens only here and only on request; contains and remove never lowercase,
		// so lookups must match the stored case.
		if (toLowerCase) entry = entry.toLowerCase();
		return entries.add(entry);
	}

	public void load() {
		File f = file();

		if (f.exists()) {
			FileUtils2.transferLines((Collection<String>) entries, f, true);
		} else {
			initEmpty();
		}

	}

	private static final String EMPTY = "";

}
