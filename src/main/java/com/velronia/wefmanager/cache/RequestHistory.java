/*
 * Collects at most one RecentItem per session through the synchronized onRequest callback, which
 * purges stale entries, replaces or appends the session's entry, sorts and trims. getEntries hands
 * out the list itself, and purgeExpired can also be called directly.
 */
package com.velronia.wefmanager.cache;

import com.velronia.ajaxfe.log.RequestListener;
import com.velronia.license.log.PerfLog;
import com.velronia.wefmanager.branding.RecentItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import text.StringDecoder;

/**
 * Keeps the latest request of each session, dropping entries older than
 * ten minutes and trimming the list to a fixed size.
 */
public class RequestHistory implements RequestListener {
	private static RequestHistory instance = null;
	private List<RecentItem> entries;			
	private static final int MAX_SIZE = 10;

	public void purgeExpired() {

		// 20*30*1000 = 600,000 ms.
		long earliestAllowed = System.currentTimeMillis() - (20*30*1000);  
		
		// Walks backwards so each removal shifts only indices already visited.
		for (int i=entries.size()-1; i>=0; i--) {
			RecentItem en = entries.get(i);
			if ( en.getCreatedAt() < earliestAllowed ) {
				entries.remove(i);
			}
		}
	}

	public List<RecentItem> getEntries() {
		return entries;
	}
	
	private RequestHistory() { 
		entries = new ArrayList<RecentItem>(MAX_SIZE+1);
	}
	
	@Override
	public synchronized void onRequest(
			HttpServletRequest req, 
			String kind, 
			String regionKind, 
			String especName,
			String specDate)
	{
		RecentItem en = new RecentItem();
		en.setLabel	(specDate);
		en.setFileName	(especName);
		en.setDescription(kind);
		en.setCreatedAt	( System.currentTimeMillis() );
		en.setUrl		( req.getSession().getId() );								// Session is the identifier
		en.setMimeType	(regionKind);
		
		this.purgeExpired();
		
		boolean noMatches = true;
		for (int i=0; i<entries.size(); i++) {
			RecentItem other = entries.get(i);
			// The session id stored as the url identifies the entry, so a repeat visit replaces it
			// in place.
			if ( other.getUrl().equals(en.getUrl()) ) {
				entries.set(i, en);
				noMatches = false;
				break;
			}
		}
		if ( noMatches ) {
			entries.add( en );
		}
		
		Collections.sort(entries);
		
		// Keeps indices 0 to MAX_SIZE, so up to 11 entries: with 13, indices 12 and 11 go.
		for (int i=entries.size()-1; i>MAX_SIZE; i--) {
			PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("")+i);
			entries.remove(i);
		}
	}
	
	public static RequestHistory getInstance() {
		if (instance==null) {
			instance = new RequestHistory();			
		}
		return instance;
	}
}
