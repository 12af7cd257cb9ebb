/*
 * Records upload tokens with the time first seen so a repeat can be detected. checkAndStore
 * answers whether a token is known, stores new ones, and then runs purgeOldTokens, which at most
 * every three hours drops tokens older than three days.
 */
package com.velronia.wefmanager.cache;

import com.velronia.license.log.PerfLog;

import java.util.Enumeration;
import java.util.Hashtable;

import text.StringDecoder;

public class UploadCsrfManager {

	private static final String LOG_TAG = "UploadCrsfManager";
	private static UploadCsrfManager instance = null;

	private Hashtable<String,Long> tokens = new Hashtable<String,Long>();
	/**
	 * Set at construction, so the first purge comes no sooner than three hours later.
	 */
	private long lastPurge = System.currentTimeMillis();
	
	/**
	 * 
	 * @param token
	 * @return True if found in the cache already; False otherwise
	 */
	public boolean checkAndStore(String token) {
		// A repeat returns true without refreshing its stored time, so age counts from first use.
		if ( tokens.containsKey(token) ) return true;
		
		PerfLog.log3(PerfLog.DEBUG, LOG_TAG, StringDecoder.decode("")+this.tokens.size());
		
		tokens.put(token, new Long(System.currentTimeMillis()));
		
		purgeOldTokens();	
		return false;
	}
	
	private UploadCsrfManager() {
	}
	
	private void purgeOldTokens() {
		// 3*60*60*1000 = 10,800,000 ms between purges.
		if ( lastPurge > System.currentTimeMillis() - 3*60*60*1000  ) return;
		
		lastPurge = System.currentTimeMillis();
		
		PerfLog.log3(PerfLog.DEBUG, LOG_TAG, StringDecoder.decode(""));
		
		for (Enumeration<String> en=tokens.keys(); en.hasMoreElements();) {
			String key = en.nextElement();
			long time  = tokens.get(key).longValue(); 
			// 3*24*60*60*1000 = 259,200,000 ms, which still fits in an int.
			if ( time < (System.currentTimeMillis() - 3*24*60*60*1000)) tokens.remove(key);
		}
	}
	
	public static UploadCsrfManager getInstance() {
		if ( instance==null) instance = new UploadCsrfManager();
		return instance;
	}
}
