/*
 * Keeps one registry per JVM that maps user keys to VerificationEntry records and routes code
 * sending and checking to one of three pluggable handlers chosen by each entry's HandlerType. The
 * constructor fixes the storage format from a system property and loads entries immediately, in
 * either XML or a line-per-entry flat file. Callers change entries in memory with addEntry(),
 * removeEntry() or removeRejectedEntries() and must call saveEntries() to persist them. Handler
 * slots are null until their setters run, and sendCode() and verify() log and stop when the slot
 * for an entry is empty.
 */
package com.velronia.auth.twofactor;

import com.velronia.errors.ServiceException;
import com.velronia.license.log.PerfLog;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class HandlerRegistry {
	
	/**
	 * Returns the slot matching the entry's type; an unmatched type or a slot never set yields
	 * null, which callers treat as an error.
	 */
	public AuthHandler getHandler(VerificationEntry v) {
		if (v.getHandlerType() == HandlerType.j) {
			return defaultHandler;
		} else if (v.getHandlerType() == HandlerType.d) {
			return emailHandler;
		} else if (v.getHandlerType() == HandlerType.c) {
			return smsHandler;
		} else {
			return null;
		}		
	}

	private AuthHandler defaultHandler;
	private AuthHandler emailHandler;
	private AuthHandler smsHandler;
	public static final String EMPTY = "";
	/**
	 * Created on the first getInstance() call, whose constructor also reads the storage file.
	 */
	private static HandlerRegistry instance = null;

	/**
	 * Default directory is empty, but can be changed
	 */
	private File storageDir;
	
	public void setEmailHandler(AuthHandler emailHandler) {
		this.emailHandler = emailHandler;
	}

	public void setDefaultAndSmsHandlers(AuthHandler defaultHandler, AuthHandler smsHandler) {
		this.defaultHandler = defaultHandler;
		this.smsHandler = smsHandler;
	}
	
	public AuthHandler getEmailHandler() {
		return this.emailHandler;
	}

	public AuthHandler getSmsHandler() {
		return this.smsHandler;
	}
	
	public static HandlerRegistry getInstance() {
		if (instance == null) {
			instance = new HandlerRegistry();
		}
		return instance;
	}
	
	/**
	 * When null, removeRejectedEntries() does nothing.
	 */
	private KeyFilter keyFilter;
	
	/**
	 * Sets a filter used to reject certain entries
	 */
	public void setKeyFilter(KeyFilter filter) {
		this.keyFilter = filter;
	}

	/** Finds the second-factor target (an address) of a user; null when none is known */
	public interface Resolver {
		String resolve(String user);
	}

	/**
	 * The default resolver returns null for every user until setResolver() replaces it.
	 */
	private Resolver resolver = user -> null;

	public Resolver getResolver() {
		return resolver;
	}

	public void setResolver(Resolver resolver) {
		this.resolver = resolver;
	}
	
	private HandlerRegistry() {
		// With an empty parent, File(parent, child) resolves the file name against a
		// system-dependent default directory.
		storageDir = new File(EMPTY);
		// The mode is read only here, and load() runs before any setStorageDir() call, so a later
		// directory change needs an explicit load().
		xmlMode = System.getProperty(StringDecoder.decode(""), EMPTY).equals(StringDecoder.decode(""));
		load();
	}
	
	private boolean xmlMode;
	
	/**
	 * Sets the directory of the storage file. The rest of the file name is determined 
	 * by whether the storage mode is flat file or xml
	 */
	public void setStorageDir(File dir) {
		this.storageDir = dir;
	}
	
	/**
	 * XML file is returned in xml mode, otherwise flat file
	 */
	public File getStorageFile() {
		if (xmlMode == true) {
			return new File(storageDir, StringDecoder.decode(""));
		} else {
			return new File(storageDir, StringDecoder.decode(""));
		}
	}

	/**
	 * Keyed by VerificationEntry.getKey(); adding an entry with an existing key replaces the old
	 * one.
	 */
	private Map<String /* key */, VerificationEntry> entries;

	public AuthHandler getDefaultHandler() {
		return defaultHandler;
	}

	public void setDefaultHandler(AuthHandler defaultHandler) {
		this.defaultHandler = defaultHandler;
	}

	public void setSmsHandler(AuthHandler smsHandler) {
		this.smsHandler = smsHandler;
	}

	public void sendCode(HttpServletRequest request, VerificationEntry ed) {
		AuthHandler h = getHandler(ed);
		if (h == null) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") 
					+ ed.getHandlerType());
			return;
		}
		// The entry key is passed as the user, together with the entry's stored target.
		h.send(request, ed.getKey(), ed.getTarget());
	}
	
	public void saveEntries() {
		if (xmlMode == true) {
			saveXml();
			return;
		}
		String newline = "\r\n";
		try {
			// The whole file is rewritten with one toLine() result per entry, CRLF-terminated, in
			// HashMap iteration order.
			FileWriter fw = new FileWriter(getStorageFile());
			for (VerificationEntry e : entries.values()) {
				fw.write(e.toLine() + newline);
			}
			fw.close();
		} catch (IOException e1) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e1.getMessage());

		}
	}
	
	/**
	 * Returns results of the verification
	 */
	public boolean verify(HttpServletRequest request, String user, String value) {
		// findEntry() can return null for every user depending on a system property, which makes
		// this method return false.
		VerificationEntry ed = findEntry(user);
		if (ed == null) {
			return false;
		}
		AuthHandler h = getHandler(ed);
		if (h == null) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") 
					+ ed.getHandlerType());
			return false;
		}
		// Only SUCCESS gives true; null, as NullHandler returns, and every other result give
		// false.
		VerifyResult res = h.verify(request, user, ed.getTarget(), value);
		if (res == null) {
			return false;
		}
		if (res == VerifyResult.SUCCESS) {
			return true;
		}
		
		return false;
	}

	/**
	 * Loads the entries from the XML file
	 * @return the number of entries; -2 if the file could not be read
	 */
	private int loadXml(File file) {
		try {
			InputStream inputStream = new BufferedInputStream(new FileInputStream(file));
			XMLDecoder decoder = new XMLDecoder(inputStream);			
			Object f = decoder.readObject();
			// If the decoded object is not a HashMap, entries stays the empty map set by load(),
			// so 0 is returned.
			if (f instanceof HashMap<?, ?>) {
				this.entries = (HashMap<String,VerificationEntry>)f;				
			}
			inputStream.close();
			decoder.close();
			return entries.size();
		} catch (IOException e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());
			// -2 signals an unreadable file, distinct from load()'s -1 for a missing one.
			return -2;
		}
	}

	/**
	 * Adds the entry to the list. Later call saveEntries
	 */
	public void addEntry(VerificationEntry e) {
		if (entries == null) {
			this.entries = new HashMap<String, VerificationEntry>();			
		}
		entries.put(e.getKey(), e);
	}
	
	public void removeEntry(String user) { 
		if (user != null) {
			// A null user is ignored and an unknown key leaves the map unchanged.
			entries.remove(user);
		}
	}
	
	/**
	 * Removes entries that are rejected by {@link #keyFilter}
	 */
	public void removeRejectedEntries() {
		if (keyFilter == null) {
			return;
		}
		// Keys are collected first and removed afterwards, because removing from the map while
		// iterating its key set would throw ConcurrentModificationException.
		List<String> toDelete = new ArrayList<String>();
		Iterator<String> it = entries.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			if (keyFilter.accepts(key) == false) {
				toDelete.add(key);
			}
		}
		Iterator<String> out = toDelete.iterator();
		while (out.hasNext()) {
			String key = out.next();
			entries.remove(key);
		}	
	}
	
	private void saveXml() {
		try {
			BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(getStorageFile()));
			XMLEncoder encoder = new XMLEncoder(outputStream, EMPTY, true, 0);
			encoder.writeObject(this.entries);
			encoder.close();
		} catch (IOException e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());

		}
	}

	/**
	 * Loads the data from the storage file
	 * @return Returns the number of entries; -1 if it could not find the file
	 */
	public int load() {
		// Resetting first means a missing file leaves an empty registry and returns -1.
		entries = new HashMap<String, VerificationEntry>();
		
		File f = getStorageFile();
		if (f.exists() == false) {
			return -1;
		}
		if (xmlMode == true) {
			return loadXml(f);
		}
		
        FileReader fileReader;
		try {
			fileReader = new FileReader(getStorageFile());
	        LineNumberReader lnr = new LineNumberReader(fileReader);
	        String line = null;
	        while ((line = lnr.readLine()) != null) {
	        	// Blank lines are skipped, and a malformed line is logged and skipped so that
	        	// loading continues with the next line.
	        	if (line.trim().isEmpty() == true) {
	        		continue;
	        	}
	        	try {
					addEntry(new VerificationEntry(line));
				} catch (ServiceException e) {
					PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + line);
				}	        	
	        }
	        lnr.close(); 
		} catch (IOException e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());

		}
		
		// After an IOException, entries parsed before the error are kept and counted.
		return entries.size();
	}
	
	/**
	 * Returns the entry for this user, or null if there is none
	 */
	public VerificationEntry findEntry(String user) {
		// Lookup is gated by a system property; when it does not match, every user gets null.
		if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
			return entries.get(user);			
		} else {
			return null;
		}
	}

}
