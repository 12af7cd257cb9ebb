/*
 * Keeps one SessionRecord per session ID in a Hashtable, shared through a lazily created instance,
 * and creates and stores a record on the first lookup of each ID.
 */
package com.velronia.sradef.auth;

import java.util.Hashtable;
import java.util.Iterator;

public class SessionRegistry {

	private Hashtable <String, SessionRecord> sessions = new Hashtable<String, SessionRecord> ();
	
	private static SessionRegistry instance = null;
	public SessionRegistry(){
	}
	public SessionRecord getSession(String id){
		
		SessionRecord sessionRecord = sessions.get(id);
		// Never returns null; every unknown ID adds an entry, and a null ID throws from Hashtable.
		if (sessionRecord == null){
			sessionRecord = new SessionRecord(id);
			sessions.put(id, sessionRecord);
		}
		
		return sessionRecord;
		
	}
	public Iterator <SessionRecord> getSessions(){
		return sessions.values().iterator();
	}
	public static SessionRegistry getInstance() {
		
		if (instance == null){
			instance = new SessionRegistry();
		}
		
		return instance;
		
	}
}
