/*
 * Keeps an in-memory table of hosts that passed a license check and a second table of hosts whose
 * check failed, and answers whether a host or request is allowed. The singleton from getInstance
 * loads host lines from a cached file or from fetched content and records each one as a static
 * entry, reloading no sooner than 30 minutes after a successful load. allowRequest marks the
 * session, skips hosts already recorded and literal IP addresses, then calls verifyLicense.
 * verifyLicense tries a DNS lookup first and then a fetched XML document, recording successes in
 * entries and failures in tempEntries. A thread from startExpiryThread prunes both tables every
 * minute, and getSummary and the list methods report on them.
 */
package com.velronia.usage;

import com.velronia.errors.CodedException;
import com.velronia.util.AppContext;
import com.velronia.util.ExcludeList;
import com.velronia.util.FileUtils2;
import com.velronia.util.NetworkUtils;
import com.velronia.util.RequestUtils;
import com.velronia.license.log.PerfLog;
import com.velronia.cache2.DnsLookup;
import com.velronia.lookup.XmlDocument;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class UsageCache {
	
	/**
	 * Per-host record: type is one of the TYPE_ constants, both times start at construction, and
	 * hits starts at 1 so the first recording already counts as one hit.
	 */
	public static class Entry {
		int type;
		
		/**
		 * lastAccess reads createdAt, declared earlier in the same statement, so both hold the
		 * same instant.
		 */
		long createdAt = System.currentTimeMillis(), lastAccess = this.createdAt;
		int hits = 1;
	
		/**
		 * The type values 1 to 6 also index counters, which has 7 slots so that index 6 fits; slot
		 * 0 is never used as a type.
		 */
		public static final int TYPE_MANUAL = 1;
		public static final int TYPE_LOOKUP = 2;
		public static final int TYPE_OTHER = 3;
		public static final int TYPE_DNS = 4;
		public static final int TYPE_STATIC = 5;
		public static final int TYPE_UNCOUNTED = 6;
	
		
		public int getHits() {
			return hits;
		}
		
		public long getLastAccess() {
			return lastAccess;
		}
		
		/**
		 * Joins the hit count, both times formatted by FileUtils2.formatTime, and the type label
		 * from describeType.
		 */
		public String toString() {
			return StringDecoder.decode("") + hits + StringDecoder.decode("") + FileUtils2.formatTime(createdAt) + StringDecoder.decode("") + FileUtils2.formatTime(lastAccess) + StringDecoder.decode("") + describeType();
		}
		
		/**
		 * An unset type (0) or any value outside the six constants yields an empty label.
		 */
		private String describeType() {
			if (type == TYPE_DNS) {
				return StringDecoder.decode("");
			} else if (type == TYPE_UNCOUNTED) {
				return StringDecoder.decode("");
			} else if (type == TYPE_OTHER) {
				return StringDecoder.decode("");
			} else if (type == TYPE_LOOKUP) {
				return StringDecoder.decode("");
			} else if (type == TYPE_MANUAL) {
				return StringDecoder.decode("");
			} else if (type == TYPE_STATIC) {
				return StringDecoder.decode("");
			}
			
			return "";
		}
		
		public long getCreatedAt() {
			return createdAt;
		}
	}
	
	/**
	 * Takes the key from the first argument, or from a setting when none is given, and prints one
	 * of three messages: the key is null or fails FileUtils2.isValidKey, verifyLicense accepts it,
	 * or verifyLicense rejects it.
	 */
	public static void main(String[] args) {
		String key;
		
		if (args.length == 0) {
			String license = FileUtils2.getSetting(StringDecoder.decode(""), "");
			key = license;
		} else {
			key = args[0];
		}
	
		if (key != null && FileUtils2.isValidKey(key)) {
			if (UsageCache.getInstance().verifyLicense(key)) {
				System.out.println(StringDecoder.decode(""));
			} else {
				System.out.println(StringDecoder.decode(""));
			}
		} else {
			System.out.println(StringDecoder.decode(""));
		}
	}
	
	/**
	 * Returns false at once when a system property equals a fixed value, or when the host already
	 * has a temp entry, which also gains a hit. Otherwise it queries DNS for a name built from the
	 * reversed host. An answer with the expected prefix records a DNS entry and returns true.
	 * Lookup exceptions are logged and fall through to the next check.
	 */
	private boolean verifyLicense(String host) {
		if (System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode(""))) {
			return false;
		}
		
		if (hasTempEntry(host)) {
			trackTemp(host);
			return false;
		}

		String key = "";
		try {
			String query = DnsLookup.reverseName(host) + StringDecoder.decode("");
			key = DnsLookup.getInstance().lookupValue("", query);

			if (key.equals("") == false && key.equals("") == false && key.startsWith(StringDecoder.decode(""))) {
				recordEntry(host, Entry.TYPE_DNS);

				PerfLog.log3(PerfLog.INFO, this, host + StringDecoder.decode("") + key);
				return true;
			}
		} catch (Exception e) {
			PerfLog.log3(PerfLog.ERROR, this, e.getMessage());
		}
		
		// When this property is empty, the second check is skipped and the host is tracked as
		// failed.
		if (System.getProperty(StringDecoder.decode(""), "").equals("")) {
			trackTemp(host);
			return false;
		}
		
		// The second check fetches content from an address ending in the host, parses it as XML
		// and reads one text value. A case-insensitive match records a lookup entry, and any other
		// value or a CodedException tracks the host as failed.
		key = StringDecoder.decode("") + host;
		
		try {
			String content = FileUtils2.fetchContent(key);
			XmlDocument doc = new XmlDocument(content);
			String sLicensed = doc.queryText(StringDecoder.decode(""));
			if (sLicensed != null && sLicensed.equalsIgnoreCase(StringDecoder.decode(""))) {
				recordEntry(host, Entry.TYPE_LOOKUP);
				PerfLog.log3(PerfLog.DEBUG, this, host + StringDecoder.decode(""));
				return true;
			} else {
				trackTemp(host);
				return false;
			}
		} catch (CodedException e) {
			PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("") + e.getMessage());
			trackTemp(host);
			return false;
		}
	}
	
	/**
	 * Hosts that passed, keyed by host string; Hashtable synchronizes each single get, put and
	 * remove.
	 */
	private Hashtable<String, Entry> entries = new Hashtable<String, Entry>();
	
	/**
	 * Hosts that failed; while a host is present, verifyLicense returns false for it, until
	 * expireTempEntries removes it.
	 */
	private Hashtable<String, Entry> tempEntries = new Hashtable<String, Entry>();
	
	/**
	 * Hit thresholds indexed by type constant, read by isAllowedOfType through getCounter.
	 */
	private int[] counters = new int[7];
	
	/**
	 * Counts removals made by removeEntry and expireEntries; reported by buildReport.
	 */
	private int removedCount = 0;
	
	/**
	 * Private, so instances come only from getInstance; the static list is first loaded here.
	 */
	private UsageCache() {
		for (int i = 0; i < counters.length; counters[i++] = 0)
			;

		if (isActive()) {
			PerfLog.log3(PerfLog.INFO, this, StringDecoder.decode(""));
		}
		
		loadEntriesFromFile();
	}


	/**
	 * Types below 1 or past the array give 0; isAllowed passes type 0 and so always gets threshold
	 * 0.
	 */
	public int getCounter(int type) {
		if (type < Entry.TYPE_MANUAL || type >= counters.length) {
			return 0;
		}
		
		return counters[type];
	}
	
	public boolean isAllowed(String host, boolean countHit) {
		return isAllowedOfType(host, countHit, 0);
	}
	
	/**
	 * Reloads the static list if due, then requires a recorded entry, and for a type above 0 also
	 * a matching type. With countHit, hits and lastAccess are updated before the comparison. The
	 * result is true when hits exceed the type's counter. With type 0 the threshold is 0, so any
	 * recorded entry (hits at least 1) passes; with type 2 and counter 3, an entry needs 4 hits.
	 */
	public boolean isAllowedOfType(String host, boolean countHit, int type) {
		loadEntriesFromFile();

		Entry entry = entries.get(host);
		
		if (entry == null) {
			return false;
		}
		
		if (type > 0 && entry.type != type) {
			return false;
		}
		
		if (countHit) {
			entry.hits++;
			entry.lastAccess = System.currentTimeMillis();
		}
		
		if (entry.hits > getCounter(type)) {
			return true;
		}
		
		return false;
	}

	/**
	 * Returns true only when this call ran verifyLicense and it succeeded. The session attribute
	 * is set before the IP test, so each session gets at most one verification attempt and later
	 * requests in it return false.
	 */
	public boolean allowRequest(HttpServletRequest request) {
		// Already checked in this session
		if (request.getSession().getAttribute(StringDecoder.decode("")) != null) {
			return false;
		}
		
		String host = RequestUtils.getClientAddress(request);
		
		// An already recorded host returns false without marking the session.
		if (isAllowed(host, false)) {
			return false;
		}
		
		request.getSession().setAttribute(StringDecoder.decode(""), true);
		
		// If IP address
		if (NetworkUtils.isIpAddress(host)) {
			// Literal IP addresses are not verified, but the session stays marked.
			return false;
		}
		
		return verifyLicense(host);
	}
	
	public String getSummary() {
		return buildReport(false);
	}
	
	/**
	 * Counts entries per type in one pass and finds the oldest createdAt. The oldest time starts
	 * at now, so an empty table reports the current time. The total adds manual, lookup, other and
	 * DNS counts only; static entries are shown on their own, and uncounted entries fall in no
	 * bucket.
	 */
	public String buildReport(boolean includeEntries) {
		StringBuffer summary = new StringBuffer(), entriesBuffer = new StringBuffer();

		int type1 = 0, type2 = 0, type3 = 0, type4 = 0, type5 = 0;
		long oldestEntry = System.currentTimeMillis();

		entriesBuffer.append(StringDecoder.decode(""));
		Enumeration<String> en = entries.keys();
		while(en.hasMoreElements()) {
			String host = en.nextElement();
			Entry entry = entries.get(host);
			
			if (entry.type == Entry.TYPE_MANUAL) {
				type1++;
			} else if (entry.type == Entry.TYPE_LOOKUP) {
				type2++;
			} else if (entry.type == Entry.TYPE_OTHER) {
				type3++;
			} else if (entry.type == Entry.TYPE_DNS) {
				type4++;
			} else if (entry.type == Entry.TYPE_STATIC) {
				type5++;
			}
			
			if (includeEntries) {
				entriesBuffer.append(host + StringDecoder.decode("") + entry.toString() + StringDecoder.decode(""));
			}
			
			if (entry.createdAt < oldestEntry) {
				oldestEntry = entry.createdAt;
			}
		}
		
		summary.append(StringDecoder.decode(""));
		summary.append(StringDecoder.decode("") + FileUtils2.formatTime(oldestEntry) + StringDecoder.decode(""));
		summary.append(StringDecoder.decode("") + removedCount + StringDecoder.decode(""));
		summary.append(StringDecoder.decode("") + type2 + StringDecoder.decode(""));
		summary.append(StringDecoder.decode("") + type4 + StringDecoder.decode(""));
		summary.append(StringDecoder.decode("") + type1 + StringDecoder.decode(""));
		summary.append(StringDecoder.decode("") + type5 + StringDecoder.decode(""));
		summary.append(StringDecoder.decode("") + type3 + StringDecoder.decode(""));
		summary.append(StringDecoder.decode("") + (type1 + type2 + type3 + type4) + StringDecoder.decode(""));
		
		if (includeEntries) {
			summary.append(entriesBuffer.toString());
		}
		
		return summary.toString();
	}

	/**
	 * Synchronized so concurrent callers cannot load at the same time. It is skipped when isActive
	 * is false or within 1,800,000 ms (30 minutes) of the last successful load. lastLoad is set
	 * only after all lines are read, so a failed load is retried on the next call.
	 */
	private synchronized void loadEntriesFromFile() {
		if (isActive() == false) {
			return;
		}
		
		if (lastLoad + 30 * 60 * 1000 > System.currentTimeMillis()) {
			return;
		}

		String host = StringDecoder.decode("");
		
		try {
			File staticCache = new File(AppContext.getTempFactory().getDirectory(), StringDecoder.decode(""));
		
			String contents = null;
			
			// The cached file is used when it is non-empty and was modified within 18,000,000 ms
			// (5 hours). Otherwise the content is fetched and written to the file only if longer
			// than 1000 characters, so a short response never replaces the cache.
			if (staticCache.exists() == true && staticCache.length() > 0 && staticCache.lastModified() + 5 * 60 * 60 * 1000 > System.currentTimeMillis()) {
				contents = FileUtils2.readFile(staticCache);
			} else {
				contents = FileUtils2.fetchContent(host);
				
				if (contents != null && contents.length() > 1000) {
					FileUtils2.writeFile(staticCache, contents);
				}
			}
			
			// Nothing to load when the list could not be read
			if (contents == null) {
				return;
			}
		
			StringReader sr = new StringReader(contents);
			LineNumberReader lnr = new LineNumberReader(sr);
			String line = null;
			// Each non-empty line becomes a static entry; a host already present just gains a hit,
			// so every reload raises the hits of static entries.
			while ((line = lnr.readLine()) != null) {
				if (line.isEmpty()) {
					continue;
				}
	
				recordEntry(line, Entry.TYPE_STATIC);
			}
			lastLoad = System.currentTimeMillis();
		} catch (CodedException e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());
		} catch (IOException e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());
		}
	}

	/**
	 * Starts at 0 so the first call always loads.
	 */
	private long lastLoad = 0;

	/**
	 * Name of the system property read by isActive and written by setDebugMode.
	 */
	public static final String PROPERTY_KEY = "";
	
	public static boolean isActive() {
		if (System.getProperty(UsageCache.PROPERTY_KEY, "").equalsIgnoreCase("")) {
			return false;
		}
		return true;
	}
	
	public void addEntry(String host) {
		recordEntry(host, Entry.TYPE_MANUAL);
	}
	
	/**
	 * A first failure creates an entry with 1 hit; each repeat adds a hit and refreshes
	 * lastAccess, which pushes back its expiry.
	 */
	private void trackTemp(String host) {
		Entry entry = tempEntries.get(host);
		if (entry == null) {
			entry = new Entry();
			tempEntries.put(host, entry);
		} else {
			entry.hits++;
			entry.lastAccess = System.currentTimeMillis();
		}
	}
	
	private boolean hasTempEntry(String host) {
		Entry e = tempEntries.get(host);
		if (e != null) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns true and counts the removal only when the host was present.
	 */
	public boolean removeEntry(String host) {
		Entry entry = entries.remove(host);
		if (entry != null) {
			removedCount++;
			return true;
		}
		
		return false;
	}
	
	public List<String> describeEntries() {
		List<String> records = new ArrayList<String>(entries.size());
		
		Enumeration<String> en = entries.keys();
		while(en.hasMoreElements()) {
			String host = en.nextElement();
			Entry entry = entries.get(host);
			records.add(StringDecoder.decode("") + host + StringDecoder.decode("") + entry.toString());
		}
		
		return records;
	}
	
	/**
	 * Leaves out static entries; each row holds the host, the created and last-access times, the
	 * hit count and the type label.
	 */
	public List<String[]> listEntries() {
		List records = new ArrayList(entries.size());
		
		Enumeration en = entries.keys();
		while(en.hasMoreElements()) {
			String host = (String)en.nextElement();
			Entry entry = entries.get(host);
			if (entry.type == Entry.TYPE_STATIC) {
				continue;
			}
			if (entry != null) {
				String str[] = {host, FileUtils2.formatTime(entry.createdAt), FileUtils2.formatTime(entry.lastAccess), entry.hits + "", entry.describeType()};
				records.add(str);
			}
		}
		
		return records;
	}
	
	public List<String> describeTempEntries() {
		List<String> records = new ArrayList<String>(tempEntries.size());
		
		Enumeration<String> enumeration = tempEntries.keys();
		while(enumeration.hasMoreElements()) {
			String host = enumeration.nextElement();
			Entry entry = tempEntries.get(host);
			records.add(StringDecoder.decode("") + host + StringDecoder.decode("") + entry.toString());
		}
		
		return records;
	}

	private static UsageCache instance = null;
	
	public static UsageCache getInstance() {
		if (instance == null) {
			instance = new UsageCache();
		}
		
		return instance;
	}
	
	/**
	 * Same range check as getCounter; an out-of-range type is ignored.
	 */
	public void setCounter(int type, int counter) {
		if (type < Entry.TYPE_MANUAL || type >= counters.length) {
			return;
		}

		counters[type] = counter;
	}
	
	/**
	 * Skipped when a property matches and ExcludeList matches the host. A non-static host is
	 * resolved to a name and skipped when the lowercased name has any listed ending. A new host
	 * gets an entry of the given type; an existing host keeps its first type and only gains a hit.
	 */
	public void recordEntry(String host, int type) {
		if (System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode("")) && ExcludeList.getInstance().containsMatch(host)) {
			return;
		}
		
		if (type != Entry.TYPE_STATIC) {
			// Hosts with these endings are not recorded
			String hostName = DnsLookup.resolveAddress(host).toLowerCase();
			if (DnsLookup.resolveAddress(host).toLowerCase().endsWith(StringDecoder.decode("")) 
					|| hostName.endsWith(StringDecoder.decode(""))
					|| hostName.endsWith(StringDecoder.decode(""))
					|| hostName.endsWith(StringDecoder.decode(""))
					|| hostName.endsWith(StringDecoder.decode(""))
					|| hostName.endsWith(StringDecoder.decode(""))
					|| hostName.endsWith(StringDecoder.decode(""))
					|| hostName.endsWith(StringDecoder.decode(""))
					|| hostName.endsWith(StringDecoder.decode("")))
			{
				return;
			}
		}

		Entry entry = entries.get(host);
		if (entry == null) {
			entry = new Entry();
			entry.type = type;
			entries.put(host, entry);
		} else {
			entry.hits++;
			entry.lastAccess = System.currentTimeMillis();
		}
	}

	/**
	 * Removes entries whose lastAccess is older than days × 86,400,000 ms; for 30 days that is
	 * 2,592,000,000 ms, and the long literal keeps the product from overflowing int.
	 */
	public void expireEntries(int days) {
		Enumeration<String> keys = entries.keys();
		while (keys.hasMoreElements()) {
			String host = keys.nextElement();

			Entry entry = entries.get(host);

			if (entry != null && entry.lastAccess < System.currentTimeMillis() - (86400000L * days)) {
				if (entries.remove(host) != null) {
					removedCount++;
				}
			}
		}
	}
	
	/**
	 * Removes and logs temp entries not accessed for 600,000 ms (10 minutes).
	 */
	public void expireTempEntries() {
		Enumeration<String> keys = tempEntries.keys();
		while (keys.hasMoreElements()) {
			String host = keys.nextElement();

			Entry entry = tempEntries.get(host);

			if (entry != null && entry.lastAccess < System.currentTimeMillis() - (1000 * 60 * 10)) {
				tempEntries.remove(host);
				PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("") + host + StringDecoder.decode(""));
			}
		}
	}

	/**
	 * Each call starts another thread that wakes every 60 seconds, expires both tables and logs
	 * their sizes. An InterruptedException is ignored, so the loop keeps running.
	 */
	public void startExpiryThread(final int daysToExpire) {
		Runnable runnable = new Runnable() {
			public void run() {
				for (;;) {
					try {
						Thread.sleep(1000 * 60);
						expireEntries(daysToExpire);
						expireTempEntries();
						PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("") + tempEntries.size() + StringDecoder.decode("") + entries.size());
					} catch (InterruptedException e) {
						;
					}
				}
			}
		};

		Thread thread = new Thread(runnable);
		thread.start();

		PerfLog.log3(PerfLog.INFO, this, StringDecoder.decode(""));
	}

	/**
	 * Returns the live table, so changes made by callers act on the cache itself.
	 */
	public Map<String, Entry> getEntries() {
		return entries;
	}
	
	public Map<String, Entry> getTempEntries() {
		return tempEntries;
	}
	
	/**
	 * Writes one of two values to the property read by isActive, which decides whether later calls
	 * load the static list.
	 */
	public static void setDebugMode(boolean mode) {
		if (mode) {
			System.setProperty(UsageCache.PROPERTY_KEY, StringDecoder.decode(""));
		} else {
			System.setProperty(UsageCache.PROPERTY_KEY, "");
		}
	}
}
