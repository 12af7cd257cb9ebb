package com.velronia.util;

import unnamed.StringDecoder;
import com.velronia.license.log.PerfLog;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class HitCounter
{
	/**
	 * Kinds of usage. The kind is part of the key, so the same value is counted
	 * separately for each kind.
	 */
	public static final byte KIND_1 = 1;
	public static final byte KIND_2 = 2;
	public static final byte KIND_3 = 3;
	public static final byte KIND_4 = 4;
	public static final byte KIND_5 = 5;
	
	private Hashtable<String,Entry> counters = new Hashtable<String,Entry>();
	private long lastCleanup = 0;
	
	private static HitCounter instance = null;
	private UsageListener listener;
	
	public String dump() {
		StringBuffer sb = new StringBuffer();
		for (Enumeration e = counters.keys(); e.hasMoreElements();) {
			String key = (String)e.nextElement();
			Entry entry = counters.get(key);
			sb.append(key).append(StringDecoder.decode("")).append(entry.toString()).append("\r\n");
		}
		return sb.toString();
	}
	
	public void removeKey(String key) {
		if (key == null) return;
		counters.remove(key);
	}
	
	
	/**
	 * Returns a list of String arrays. The fields in the array are: 
	 * <p>
	 * 1. Entry
	 * <br>
	 * 2. Type
	 * <br>
	 * 3. Created
	 * <br>
	 * 4. Last Access
	 * <br>
	 * 5. Count
	 * <br>
	 * 6. Limit reached
	 * <br>
	 * 7. Key 
	 * @return
	 */
	public List<String[]> getStats() {
		List<String[]> list = new ArrayList<String[]>();
		for (Enumeration e = counters.keys(); e.hasMoreElements();) {
			String key = (String)e.nextElement();
			Entry entry = counters.get(key);
			String row[] = new String[] {
				stripKeyType(key), 
				keyTypeName(key), 
				FileUtils2.formatDateTime(entry.created),
				FileUtils2.formatDateTime(entry.lastAccess),
				entry.count + "", 
				isWithinLimit(entry.count) + "",
				key
			};
			list.add(row);
		}
		return list;
	}
	
	private String makeKey(String key, byte type) {
		return key + "" + type;
	}
	
	/**
	 * Description of the given type
	 * @param type
	 * @return
	 */
	public String describeType(byte type) {
		switch (type) {
		case 1: return StringDecoder.decode("");
		case 2: return StringDecoder.decode("");
		case 3: return StringDecoder.decode("");
		case 4: return StringDecoder.decode("");
		case 5: return "";	
		default: return "";
		}
	}
	
	
	/**
	 * A single function that can be used to either count hits or remove counts. 
	 * @param email
	 * @param user
	 * @param remoteAddress
	 * @param type
	 * @param shouldRemove
	 * @return the number of hits for the key
	 */
	public int countHit(String email, String user, String remoteAddress, byte type, boolean shouldRemove) {
		if (shouldRemove) return removeKeyCount(email, type);
		return recordHit(email, user, remoteAddress, type);
	}
	
	/**
	 * Given the key, extracts type and returns the description of the type
	 * @param key
	 * @return
	 */
	String keyTypeName(String key) {
		if (key == null) return "";
		int delPos = key.lastIndexOf('-');
		if (delPos == -1) return describeType((byte)-1); 
		String typeString = key.substring(delPos+1);
		int typeNumber = FileUtils2.parseInt(typeString, -1);
		return describeType((byte)typeNumber);
	}


	public void setListener(UsageListener listener) {
		this.listener = listener;
	}
	
	public UsageListener getListener() {
		return listener;
	}

	public static HitCounter getInstance() {
		if (instance == null) instance = new HitCounter();
		instance.cleanupIfDue();
		return instance;
	}
	
	private int recordHit(String email, String user, String remoteAddress, byte type) {
		
		// Check against exclusion list, if user is on the list then don't count (always accept)
		if (ExcludeList.getInstance().containsMatch(email)) {
			if (listener != null) listener.onHitCounted(email, user, remoteAddress, 0, type);
			return 0;
		}
		
		String key = makeKey(email, type);
		Entry entry = counters.get(key);
		if (entry == null) {
			entry = new Entry();
			counters.put(key, entry);
		}
		entry.lastAccess = System.currentTimeMillis();
		entry.count++;
		
		if (listener != null) listener.onHitCounted(email, user, remoteAddress, entry.count, type);
		return entry.count;
	}
	
	/**
	 * Returns true if the given number has reached the maximum count of the listener
	 * @param number
	 * @return
	 */
	private boolean isWithinLimit(int number) {
		return (number >= listener.getMaxCount()) ? true : false;
	}
	
	/**
	 * If the count of the entry has reached the limit, increments count and records
	 * last access date/time.
	 * <p>
	 * 
	 * @param email
	 * @return true if the entry has reached the limit
	 */
	public boolean tryCountHit(String email, String user, String remoteAddress, byte type) {
		if (listener == null) return false; // We cannot work without a listener
		
		String key = makeKey(email, type);
		Entry entry = counters.get(key);
		if (entry == null) {
			return false;
		}
		
		boolean isOk = isWithinLimit(entry.count);
		if (isOk) {
			entry.count++;
			entry.lastAccess = System.currentTimeMillis();
			listener.onHitAllowed(email, user, remoteAddress, entry.count, type);
		}
		return isOk;
	}
	
	public void clear() {
		counters.clear();
	}
	
	private void removeExpired() {
		Enumeration e = counters.keys();
		List<String> list = new ArrayList<String>();
		int period = 0;
		
		// Figure out period so that anything older than the start time are removed
		if (listener == null) {
			String temp = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			period = Integer.parseInt(temp);
		}
		else {
			period = listener.getResetMinutes();
		}
		
		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			Entry entry = counters.get(key);
			if (entry.lastAccess < System.currentTimeMillis() - (60000L*period)) {
				list.add(key);
			}
		}
		for (Iterator it = list.iterator(); it.hasNext();) {
			String key = (String)it.next();
			counters.remove(key);
		}
	}
	
	/**
	 * Returns number of users with counts exceeding limit
	 */
	public int countOverLimit() {
		
		if (listener == null) return 0;
		
		int cnt = 0;
		int maxCountPerMinute = listener.getMaxCount();
		for (Iterator it = counters.values().iterator(); it.hasNext();) {
			Entry e = (Entry)it.next();
			if (e.count > maxCountPerMinute) cnt++;
		}
		return cnt;
	}

	private int removeKeyCount(String email, byte type) {
		email = makeKey(email, type);
		Entry entry = counters.get(email);
		if (entry == null) return 0;
		counters.remove(email);
		return entry.count;
	}

	private void cleanupIfDue() {
		if (lastCleanup + (1000*60*10) < System.currentTimeMillis()) { // Clean up at most every ten minutes
			lastCleanup = System.currentTimeMillis();
			try {
				removeExpired();
			} catch (Throwable t) {
				PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + t.getMessage());
			}
		}
		
	}
	
	/**
	 * Given the key, strips the type and returns only the part before it.
	 * @param key
	 */
	String stripKeyType(String key) {
		if (key == null) return "";
		int delPos = key.lastIndexOf('-');
		if (delPos == -1) return key; // No type 
		return key.substring(0, delPos);
	}
	
	private static class Entry {
		long created = System.currentTimeMillis();
		long lastAccess = created;
		int count = 0;

		public String toString() {
			return created + StringDecoder.decode("") + lastAccess + StringDecoder.decode("") + count;
		}
	}
	
	private HitCounter() {}
	
}
