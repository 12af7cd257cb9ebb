/*
 * Keeps a lazily created singleton of entries read through ConfigBase and answers whether a string
 * matches any of them as a host pattern. The private constructor runs load once. load replaces
 * each entry that starts with a marker prefix with the valid lines of the file it names. After
 * that, containsMatch only ever sees the expanded entries. The config file's location comes from a
 * system property with a default.
 */
package com.velronia.util;

import unnamed.StringDecoder;
import com.velronia.errors.CodedException;
import com.velronia.license.log.PerfLog;
import com.velronia.cache2.PatternMatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Singleton list of entries that are excluded from hit counting.
 */
public class ExcludeList extends ConfigBase {
	
	private ExcludeList() {
		super(false, false, true);
		load();
	}
	private static ExcludeList instance = null;
		

	public static ExcludeList getInstance() {
		// The instance is built on the first call, and that call reads the configuration; later
		// calls return the same object.
		if (instance == null) instance = new ExcludeList();
		return instance;
	}
	
	
	/**
	 * Matches the given string against the list of patterns
	 * @param toMatch
	 * @return
	 */
	public boolean containsMatch(String toMatch) {
		prepareResults();
		
		for (Iterator it = getEntries(false).iterator(); it.hasNext();) {
			String restOfPattern = (String)it.next();
			// The first matching pattern returns true; an empty list always gives false.
			if (PatternMatcher.matchesHost(toMatch, restOfPattern)) return true;
		}
		return false;
	}
	
	
	protected String buildHeader() {
		return StringDecoder.decode("") + FileUtils2.LINE_END +
				StringDecoder.decode("") + FileUtils2.LINE_END +
				StringDecoder.decode("") + FileUtils2.LINE_END +
				StringDecoder.decode("") + FileUtils2.LINE_END + 
				StringDecoder.decode("") + FileUtils2.LINE_END +
				StringDecoder.decode("") + FileUtils2.LINE_END +
				StringDecoder.decode("") + FileUtils2.LINE_END;
	}	

	public File getConfigFile() {
		String loc = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		return new File(loc);
	}

	protected void load() {
		super.load();

		Collection<String> expandedList;
		// The inherited unique flag picks a HashSet, which drops duplicates across inline and
		// file-loaded entries, or an ArrayList, which keeps order and duplicates.
		if (unique) {
			expandedList = new HashSet<String>();
		}
		else {
			expandedList = new ArrayList<String>();
		}
		for (Iterator it = entries.iterator(); it.hasNext();) {
			String token = (String)it.next();
			
			// The prefix check lowercases the token, so the marker matches in any case.
			if (token.toLowerCase().startsWith(StringDecoder.decode(""))) {
				try {
					
					String path = FileUtils2.stripPrefix(token.trim(), 5000, "");
					String ips[] = FileUtils2.loadList(path);
					for (int i = 0; i < ips.length; i++) {
						// Only lines accepted by isValidEntry are added; other lines in the file
						// are dropped silently.
						if (FileUtils2.isValidEntry(ips[i], true)) {
							expandedList.add(ips[i]);
						}
					}
				} catch (CodedException e) {
					// A file that fails to load is logged and skipped, and the remaining tokens
					// are still expanded.
					PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + token + StringDecoder.decode("") + e.getMessage());
				}
				
			} else {
				expandedList.add(token);
			}
		}
		
		// Replaces the loaded entries, so lookups see the file contents instead of the prefixed
		// tokens.
		entries = expandedList;
	}

}
