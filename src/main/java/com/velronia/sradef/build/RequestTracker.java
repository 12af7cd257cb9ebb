package com.velronia.sradef.build;

import com.velronia.usage.UsageCache;
import com.velronia.util.ExcludeList;
import com.velronia.util.FileUtils2;
import com.velronia.util.RequestUtils;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.api.RequestProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * Keeps track of failed access attempts per client address and per program.
 * 
 * Registered listeners are told about every request and may decide that a
 * client with earlier failures should be allowed.
 */
public class RequestTracker {
	/**
	 * A vector holding the entries for access requests that failed.
	 */
	private List<EntryRecord> entries;
	private List<EntryRecord> flaggedEntries;
	private static RequestTracker instance = null;
	private boolean enabled = false;

	public void setEnabled(boolean value) {
		this.enabled = value;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	/**
	 * A representation of a failed entry. An instance of this class gets added
	 * to the <code>entries</code> or the <code>flaggedEntries</code> vector.
	 */
	private static class EntryRecord {
		String key;
		long created;
		long lastAccess;
		int hits;

		EntryRecord(String key) {
			this.key = key;
			this.created = System.currentTimeMillis();
			this.lastAccess = System.currentTimeMillis();
			this.hits = 0;
		}

		@Override
		public String toString() {
			return key;
		}

		public String[] toRow() {
			String[] out = new String[4];
			out[0] = key;
			out[1] = FileUtils2.formatTime(created);
			out[2] = FileUtils2.formatTime(lastAccess);
			out[3] = hits + "";
			return out;
		}
	}

	public static RequestTracker getInstance() {
		if (instance == null) {
			instance = new RequestTracker();
		}
		instance.pruneEntries();
		instance.pruneFlaggedEntries();
		return instance;
	}

	private RequestTracker() {
		entries = new Vector<EntryRecord>();
		flaggedEntries = new Vector<EntryRecord>();
	}

	private static final String EMPTY_PREFIX = "";

	/**
	 * Touches an entry. If the entry doesn't exist it adds a new one.
	 */
	private void touchEntry(String key) {
		if (System.getProperty(EMPTY_PREFIX, EMPTY_PREFIX).equals(StringDecoder.decode(EMPTY_PREFIX))) {
			return;
		}

		if (ExcludeList.getInstance().containsMatch(key)) {
			return;
		}

		EntryRecord entry = findEntry(key);
		if (entry == null) {
			entry = new EntryRecord(key);
			entries.add(entry);
		}

		entry.lastAccess = System.currentTimeMillis();
		entry.hits++;
		PerfLog.log(PerfLog.INFO, this, key + StringDecoder.decode(EMPTY_PREFIX));

	}

	private EntryRecord findEntry(String key) {
		// 1. Try to find the key in our list.
		EntryRecord out = null;
		for (int i = 0; i < entries.size(); i++) {
			if (entries.get(i).key.equals(key)) {
				out = entries.get(i);
				break;
			}
		}
		return out;
	}

	private EntryRecord findFlaggedEntry(String key) {
		// 1. Try to find the key in our list.
		EntryRecord out = null;
		for (int i = 0; i < flaggedEntries.size(); i++) {
			if (flaggedEntries.get(i).key.equals(key)) {
				out = flaggedEntries.get(i);
				break;
			}
		}
		return out;
	}

	public void removeEntry(String key) {
		for (int i = 0; i < entries.size(); i++) {
			if (entries.get(i).key.equalsIgnoreCase(key)) {
				entries.remove(i);
				break;
			}
		}
	}

	public void removeFlaggedEntry(String key) {
		for (int i = 0; i < flaggedEntries.size(); i++) {
			if (flaggedEntries.get(i).key.equalsIgnoreCase(key)) {
				flaggedEntries.remove(i);
				break;
			}
		}
	}

	private void recordFlaggedEntry(String key) {
		if (System.getProperty(EMPTY_PREFIX, EMPTY_PREFIX).equals(StringDecoder.decode(EMPTY_PREFIX))) {
			return;
		}

		if (!isEnabled()) {
			return;
		}

		EntryRecord entry = findFlaggedEntry(key);
		if (entry == null) {
			entry = new EntryRecord(key);
			flaggedEntries.add(entry);
		}

		entry.lastAccess = System.currentTimeMillis();
		entry.hits++;
		PerfLog.log(PerfLog.INFO, this, key + StringDecoder.decode(EMPTY_PREFIX));
	}

	/**
	 * The {@link RequestProcessor} listeners that are told about each request.
	 */
	private List<RequestProcessor> listeners = new ArrayList<RequestProcessor>();

	public void addListener(RequestProcessor processor) {
		listeners.add(processor);
	}

	public void removeListener(RequestProcessor processor) {
		for (int i = listeners.size() - 1; i >= 0; i--) {
			if (listeners.get(i).getName().equals(processor.getName())) {
				listeners.remove(i);
			}
		}
	}

	/***
	 * Removes old failed entries
	 */
	private void pruneEntries() {
		int expiryDuration = 10; // minutes
		try {
			expiryDuration = Integer.parseInt(System.getProperty(StringDecoder.decode(EMPTY_PREFIX),
					StringDecoder.decode(EMPTY_PREFIX)));
		} catch (NumberFormatException e) {
			PerfLog.log(PerfLog.ERROR, this, StringDecoder.decode(EMPTY_PREFIX) + System.getProperty(StringDecoder.decode(EMPTY_PREFIX)));
		}
		long currentTime = System.currentTimeMillis();
		long cutoff = currentTime - (expiryDuration * 60 * 1000L);

		for (int i = entries.size() - 1; i >= 0; i--) {
			if (entries.get(i).created < cutoff) {
				entries.remove(i);
			}
		}

	}

	/***
	 * Removes old flagged entries
	 */
	private void pruneFlaggedEntries() {
		int expiryDuration = 10; // minutes
		try {
			expiryDuration = Integer.parseInt(System.getProperty(StringDecoder.decode(EMPTY_PREFIX),
					StringDecoder.decode(EMPTY_PREFIX)));
		} catch (NumberFormatException e) {
			PerfLog.log(PerfLog.ERROR, this, StringDecoder.decode(EMPTY_PREFIX) + System.getProperty(StringDecoder.decode(EMPTY_PREFIX)));
		}
		long currentTime = System.currentTimeMillis();
		long cutoff = currentTime - (expiryDuration * 60 * 1000L);

		for (int i = flaggedEntries.size() - 1; i >= 0; i--) {
			if (flaggedEntries.get(i).created < cutoff) {
				flaggedEntries.remove(i);
			}
		}

	}

	/**
	 * Asks the listeners whether a client with earlier failures may pass.
	 * 
	 * @param client
	 *            the request
	 * @param program
	 *            the requested program
	 * @param user
	 *            the user name
	 * @return true if a listener allowed the request; the matching entry is
	 *         then touched
	 */
	public boolean isAllowed(HttpServletRequest client, String program, String user) {
		for (int i = 0; i < listeners.size(); i++) {
			EntryRecord entry = findEntry(RequestUtils.getClientAddress(client));
			if (entry != null) {
				// Let the listener decide
				boolean allowed = listeners.get(i).checkAccess(client, program, user, entry.hits, false);
				if (allowed) {
					entry.lastAccess = System.currentTimeMillis();
					entry.hits++;
					return true;
				}
			}
			EntryRecord flaggedEntry = findFlaggedEntry(program);
			if (flaggedEntry != null) {
				// Let the listener decide
				boolean allowed = listeners.get(i).checkAccess(client, program, user, flaggedEntry.hits, true);
				if (allowed) {
					flaggedEntry.lastAccess = System.currentTimeMillis();
					flaggedEntry.hits++;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Tells all the listeners about a request. A rejected request is counted
	 * against the client's address and the program.
	 */
	public void handleRequest(HttpServletRequest client, String program, String user, boolean isAllowed) {
		if (!isAllowed) {
			PerfLog.log(PerfLog.DEBUG, EMPTY_PREFIX, StringDecoder.decode(EMPTY_PREFIX) + program + StringDecoder.decode(EMPTY_PREFIX)
					+ user + StringDecoder.decode(EMPTY_PREFIX) + RequestUtils.getClientAddress(client));
			touchEntry(RequestUtils.getClientAddress(client));
			recordFlaggedEntry(program);
		}
		EntryRecord entry = findEntry(RequestUtils.getClientAddress(client));
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).applyConfig(client, program, user, isAllowed, entry != null ? entry.hits : 0, false);
		}
		if (isEnabled()) {
			// If enabled, then process the listeners for flagged entries as well
			EntryRecord flaggedEntry = findFlaggedEntry(program);
			for (int i = 0; i < listeners.size(); i++) {
				listeners.get(i).applyConfig(client, program, user, isAllowed,
						flaggedEntry != null ? flaggedEntry.hits : 0, true);
			}
		}

		if (isAllowed) {
			// The client is allowed now, so drop it from the usage cache.
			if (UsageCache.getInstance().removeEntry(RequestUtils.getClientAddress(client))) {
				PerfLog.log(PerfLog.INFO, this, StringDecoder.decode(EMPTY_PREFIX) + RequestUtils.getClientAddress(client) + StringDecoder.decode(EMPTY_PREFIX));
			}
		}

	}

	public int clearAll() {
		int total = entries.size() + flaggedEntries.size();
		entries.clear();
		flaggedEntries.clear();
		return total;
	}

	public List<String[]> getEntryReport() {
		List<String[]> out = new ArrayList<String[]>();
		for (EntryRecord e : entries) {
			out.add(e.toRow());
		}
		return out;
	}

	public List<String[]> getFlaggedReport() {
		List<String[]> out = new ArrayList<String[]>();
		for (EntryRecord e : flaggedEntries) {
			out.add(e.toRow());
		}
		return out;
	}

}
