/*
 * Singleton cache of CachedValue entries, kept in an EventLog and found by key. On a miss, resolve
 * reads the content named by a decoded prefix plus the key, parses it as XML and caches a
 * CachedValue built from three queried texts.
 */
package com.velronia.sradef.build;

import com.velronia.errors.CodedException;
import com.velronia.errors.ServiceException;
import com.velronia.util.EventLog;
import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.lookup.XmlDocument;

import unnamed.StringDecoder;

/**
 * Caches values that are looked up by key.
 */

public class StringCache {

	private EventLog cache;
	private static StringCache instance = null;
	
	public static StringCache getInstance() {
		if(instance == null) {
			instance = new StringCache();
		}
		return instance;
	}
	
	private StringCache() {
		try {
			cache = new EventLog(StringDecoder.decode(""), 200);
		} catch (ServiceException e) {
			PerfLog.logException(PerfLog.ERROR, this, e.getMessage(), e);
		}
	}
	
	public String resolve(String key) {
		CachedValue result = (CachedValue) cache.findByKey(key);
		if (result != null) {
			return result.toPrefixedString();
		}
		// Not cached: load the value and add it to the cache
		String name = StringDecoder.decode("") + key;
		try {
			String raw = FileUtils2.readContent(name);
			// Missing, empty or unparsed content and a logged CodedException all return an empty
			// string without caching, so the next call reads the content again.
			if (raw == null || raw.isEmpty()) {
				return ""; // not found
			}
			XmlDocument doc = new XmlDocument(raw);
			if (doc.isLoaded()) {
				// The query results fill prefix, middle and suffix in that order, so
				// toPrefixedString emits them third, second, first.
				result = new CachedValue(this, key, doc.queryText(StringDecoder.decode("")), doc.queryText(StringDecoder.decode("")), doc.queryText(StringDecoder.decode("")));
				cache.add(result);
				return result.toPrefixedString();
			}
		} catch (CodedException e) {
			PerfLog.log(PerfLog.WARN, this, e.getMessage());
		}

		return "";
	}
	
}
