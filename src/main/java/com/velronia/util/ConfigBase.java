/*
 * Keeps a collection of text entries read from a configuration file and reloads them when the file
 * changes. The constructor loads once. After that, isStale and the methods that call it compare
 * the file's modification time with lastLoadTime and reload when the file is newer or missing.
 * When createIfMissing is set, a missing file is first written from defaultContent and getHeader.
 * Subclasses supply the file through getConfigFile and may react to each load in onLoaded.
 */
package com.velronia.util;

import com.velronia.license.log.PerfLog;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import unnamed.StringDecoder;

public abstract class ConfigBase {
	// Load only when the lastLoadTime is older than the last modified date
	protected long lastLoadTime = 0;

	/**
	 * Null only before the first load, which always leaves a collection: a HashSet when unique,
	 * which drops duplicates and order, otherwise an ArrayList in file order.
	 */
	protected Collection<String> entries;

	protected abstract File getConfigFile();
	// Called after the entries have been loaded
	protected void onLoaded(){}
	/**
	 * When false, contains lowercases the query, so stored entries must be lowercase to match.
	 */
	protected boolean caseSensitive;

	
	protected boolean createIfMissing;
	protected boolean unique;
	
	/**
	 * load runs here, before any subclass constructor body, so getConfigFile and onLoaded must not
	 * rely on fields that a subclass sets in its constructor.
	 */
	public ConfigBase(boolean useSet, boolean caseSensitive, boolean createIfMissing) {
		this.unique = useSet;
		this.caseSensitive = caseSensitive;
		this.createIfMissing = createIfMissing;
		load();
	}

	protected boolean isStale() {
		File file = getConfigFile();
		// A missing file counts as stale on every call, so each check reloads. For example, a file
		// loaded at time 2000 and edited at 3000 is reloaded on the next check.
		if (!file.exists() || file.lastModified() > lastLoadTime) {
			load();
			return true;
		}
		return false;
	}

	public List<String> getEntries(boolean sort){
		List<String> list = new ArrayList<String>();
		// Returns a copy, so sorting or editing it leaves the loaded entries untouched.
		if (entries != null) list.addAll(entries);
		if (sort) Collections.sort(list);
		return list;
	}
	
	public boolean contains(String entry) {
		if (entries == null){
			return false;
		} else {
			if (!caseSensitive)entry = entry.toLowerCase();
			return entries.contains(entry);
		}
	}

	protected String getHeader() {
		return "";
	}

	protected String defaultContent(){
		return StringDecoder.decode("");
	}
	
	protected void writeDefault(File file) {
		try {
			String defaultContent = defaultContent();
			LineNumberReader reader = new LineNumberReader(new StringReader(defaultContent));
			StringBuffer sb = new StringBuffer();
			String s;
			while ((s = reader.readLine()) != null) {
				// Each default line gets a decoded prefix before it is written.
				sb.append(StringDecoder.decode(""));
				sb.append(s);
				sb.append(FileUtils2.NEWLINE);
			}	
			sb.append(FileUtils2.NEWLINE);
			sb.append(getHeader());
			sb.append(FileUtils2.NEWLINE);		
			FileUtils2.writeFile(file, sb.toString());
		} catch (IOException e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + file + StringDecoder.decode("") + e.getMessage());
		}

	}
/**
 * Loads the entries from the file, writing the default file first when needed.
 * Always leaves a collection in place.
 */
	protected void load() {
		File file = getConfigFile();
		if (!file.exists() && createIfMissing) {
			writeDefault(file);
		}
		
		if (!file.exists()) {
			// If entries were loaded earlier and the file has since disappeared, the old entries
			// are kept and onLoaded is not called again.
			if (entries == null){
				entries = new ArrayList<String>();
				onLoaded();
				// Zero marks that nothing came from a file, so any modification time of a file
				// that appears later is newer.
				lastLoadTime = 0;
			}
		} else {
			Collection<String> list = unique? new HashSet<String>(): new ArrayList<String>();
			FileUtils2.readLines(list, file, !caseSensitive);
			entries = list;
			onLoaded();
			lastLoadTime = System.currentTimeMillis();
		}
	}

	public List<String> listEntries(boolean sort) {
		return getEntries(sort);
	}

	public List<String> readEntries(boolean sort) {
		return getEntries(sort);
	}

	/** @return true when the entry is listed */
	public boolean accept(String entry) {
		return contains(entry);
	}

	public void reload() {
		load();
	}

	/** Reloads the entries when the file has changed since. */
	protected boolean needsReload() {
		return isStale();
	}

	protected void prepareResults() {
		// Called only for its side effect of reloading a changed file before results are produced;
		// the returned flag is ignored.
		isStale();
	}

	protected String getConfigName() {
		return getConfigFile().getName();
	}
}
