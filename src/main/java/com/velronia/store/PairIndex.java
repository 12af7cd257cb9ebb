/*
 * Stores a map from string keys to sets of string values, built from lines whose first two tokens
 * are taken as key and value. The file constructor loads through loadInto, which first calls
 * restoreFromBackup and then parse. The text constructor parses directly and keeps no file, so
 * save and reload do nothing for that index. Keys and values are lowercased in parse and contains
 * unless the matching flag is set, but getValues, addPair, removeKey and merge use keys exactly as
 * given. save writes one line per pair, guarded by an optional backup copy.
 */
package com.velronia.store;

import com.velronia.errors.ServiceException;
import com.velronia.util.ArgumentTokenizer;
import com.velronia.fileops.FileAccess;
import com.velronia.fileops.FileOpsTool;
import com.velronia.license.log.PerfLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.StringDecoder;

/**
 * Keeps a map from keys to sets of values, loaded from text content or a file
 * with one key/value pair per line.
 */

public class PairIndex {
	
	private static final String EMPTY_STRING = "";
	private String lastError;
	private boolean firstCaseSensitive;
	
	/**
	 * Maps each key to its set of values
	 */
	private Map<String, Set<String>> pairs = new Hashtable<String, Set<String>>();
	
	private boolean secondCaseSensitive; 
	
	private static final String EMPTY_VALUE = EMPTY_STRING;
	
	/**
	 * May be null, in which case parse accepts every line that has at least two tokens.
	 */
	private PairValidator validator;

	/**
	 * Null only for an index built from text content.
	 */
	private File file;
	
	/**
	 * @throws ServiceException if file is null
	 */
	public PairIndex (File file, PairValidator validator, boolean firstCaseSensitive, boolean secondCaseSensitive) throws ServiceException{
		if (file == null)
			throw new ServiceException (StringDecoder.decode(""));
		this.file = file;
		this.firstCaseSensitive = firstCaseSensitive;
		this.secondCaseSensitive = secondCaseSensitive;
		this.validator = validator;
		// Fills the field map in place; a missing file leaves the index empty without an
		// exception.
		loadInto (pairs);
	}
	
	/**
	 * Loads an index from a file; keys and values are lowercased.
	 * 
	 * @throws ServiceException 
	 */
	public PairIndex (File file) throws ServiceException{
		this (file, new NoOpPairValidator(), false, false);
	}
	
	/**
	 * Tests if key/value pair is in index
	 */
	public boolean contains (String key, String value){
		key = firstCaseSensitive ? key : key.toLowerCase();
		value = secondCaseSensitive ? value : value.toLowerCase();
		
		Set <String> set = pairs.get (key);
		if (set == null)
			return false;
		
		return set.contains (value);
	}
	
	/**
	 * Creates an index from the given text content.
	 * @throws IOException 
	 */
	public PairIndex (String content, PairValidator validator, boolean firstCaseSensitive, boolean secondCaseSensitive) throws IOException{
		this.firstCaseSensitive = firstCaseSensitive;
		this.secondCaseSensitive = secondCaseSensitive;
		this.validator = validator;
		parse (pairs, new StringReader (content));
	}
	
	/**
	 * Reads lines from a reader (rdr) into a map (m)
	 * @param m
	 * @param rdr
	 * @throws IOException 
	 */
	private void parse (Map <String, Set <String>> m, Reader rdr) throws IOException{
		LineNumberReader reader = new LineNumberReader (rdr);
		int lineNumber = 0;
		String line;
		String delimiter = StringDecoder.decode("");
		String key;
		String value;
		
		while ((line = reader.readLine()) != null){
			
			// Counted before the empty-line check, so warnings report physical line numbers
			// starting at 1.
			lineNumber++;
			
			if (line.isEmpty()){
				continue;
			}
			
			ArgumentTokenizer tokenizer = new ArgumentTokenizer (line, delimiter, '"', false);
			
			// Lines with fewer than two tokens are logged and skipped; tokens after the second are
			// ignored.
			if (tokenizer.tokenCount() < 2){
				PerfLog.log3 (PerfLog.WARN, "", StringDecoder.decode("") + lineNumber + StringDecoder.decode(""));
				continue;
			}
			key = firstCaseSensitive ? tokenizer.token (0) : tokenizer.token (0).toLowerCase();   
			value = secondCaseSensitive ? tokenizer.token (1) : tokenizer.token (1).toLowerCase();  
			
			String problem;
			// A non-null message from the validator rejects the pair: it is logged and parsing
			// moves to the next line.
			if (validator != null && (problem = validator.validate (key, value)) != null){
				PerfLog.log3 (PerfLog.ERROR, "", problem);
				continue;
			}
			
			// A repeated pair collapses into a single set entry.
			addToMap (key, value, m);
		}
	}
	
	/**
	 * Returns true when no backup remains afterwards and false only when the delete fails.
	 */
	private boolean deleteBackup(File file){
		File bakFile = backupFileFor (file);
		if (!bakFile.exists()){
			return true;
		}
		
		if (!bakFile.delete()){
			PerfLog.log3 (PerfLog.ERROR, this, StringDecoder.decode("") + bakFile + StringDecoder.decode(""));
			return false;
		}
		return true;
	}
	
	/**
	 * The key is not lowercased here, so on a case-insensitive index callers must pass it
	 * lowercase. The stored set itself is returned, so changing it changes the index.
	 */
	public Set <String> getValues (String key){
		Set <String> set = pairs.get (key);
		if (set == null)
			return new HashSet <>(); // Never returns null
		return set;
	}
	
	/**
	 * Writes the index back to its file, copying the old file to a backup
	 * first when backups are enabled.
	 */
	public void save (){
		if (file == null){
			return;
		}
		
		String line;
		FileOutputStream out = null;
		String delim = StringDecoder.decode("");
		// Lines always end with CR LF, whatever the platform.
		String eol = "\r\n";
		
		int recCount = 0;
		boolean limitExceeded = false;
		// A limit of 0 or less means no limit.
		int maxRecords = 0;
		try{
			maxRecords = Integer.parseInt (System.getProperty (StringDecoder.decode(""), ""));

			// The backup is made before opening the stream truncates the file, so a write cut
			// short still leaves a copy for restoreFromBackup.
			backupFile (file);
			out = new FileOutputStream (file);
			
			for (String key: pairs.keySet()){  
				
				// Counts keys, not pairs, and checks the limit after writing. With maxRecords 2,
				// the third key is written, recCount 3 exceeds 2, and the loop stops, so three
				// keys are kept.
				recCount++;
				
				Set <String> s1 = pairs.get (key);          
				if (s1 != null){
					for (String url: s1){
						// A key with three values produces three lines; getBytes uses the platform
						// default charset.
						line = EMPTY_STRING + key + delim + url + EMPTY_STRING + eol;
						out.write (line.getBytes());
					}
				}
				if (maxRecords > 0 && recCount > maxRecords){
					limitExceeded = true;
					break;
				}
			}
			out.close();
			
			// When the limit stopped the write, the backup is kept; after a complete write it is
			// removed.
			if (limitExceeded)
				PerfLog.log3 (PerfLog.WARN, this, StringDecoder.decode(""));
			else{
				deleteBackup (file);
			}
		}catch (IOException e){
			PerfLog.log3 (PerfLog.ERROR, this, StringDecoder.decode("") + file);
		}
	}

	public String getLastError(){
		return lastError; // may be null
	}
	
	/**
	 * Replaces current map with a new map by loading from disk again
	 */
	public void reload() {
		if (file == null){
			return;
		}
		// Parses into a fresh table and swaps it in afterwards; a missing file still swaps in an
		// empty map.
		Hashtable <String, Set <String>> data = new Hashtable <>();
		loadInto (data);
		
		pairs = data;
	}
	
	private boolean loadInto (Map<String, Set<String>> m) {   
		// Runs before the existence check, so an absent file that has a backup is recreated and
		// then loaded.
		restoreFromBackup (file);
		if (!file.exists()){
			return false;
		}
		try {
			FileReader rdr = new FileReader (file);
			parse (m, rdr);
			rdr.close();
		} catch (IOException e) {
			// The error is kept for getLastError, the lines parsed before it stay in the map, and
			// the method still returns true.
			lastError = e.getMessage();
		}
		return true;
	}

	/**
	 * Merge the input index with this one.
	 */
	public void merge (PairIndex index){
		String key;
		Set<String> valuesSet;
		for (Iterator<String> iter = index.pairs.keySet().iterator(); iter.hasNext();){
			key = iter.next();
			valuesSet = index.pairs.get (key);
			
			// A shared key gets the other index's values added to its existing set; a new key gets
			// its own copy of the set rather than the other index's set.
			if (pairs.containsKey (key)){
				pairs.get (key).addAll (valuesSet);
			}
			else{
				Set <String> hs = new HashSet <String>();
				hs.addAll (valuesSet);
				pairs.put (key, hs);
			}
		}
	}
	
	private void backupFile (File file){
		if (!isBackupEnabled()){
			return;
		}
		
		// Removes any older backup first, so the new copy matches the file as it is now.
		deleteBackup (file);
		
		File bakFile = backupFileFor (file);
		FileAccess fileOps = FileOpsTool.createFileOps();
		if (!fileOps.copyFile (file, bakFile)){
			PerfLog.log3 (PerfLog.ERROR, this, StringDecoder.decode("") + file + StringDecoder.decode("") + bakFile);
		}
	}

	/**
	 * Returns the key's set after the add; a value already present is only logged at debug level.
	 */
	private Set <String> addToMap (String key, String newValue, Map <String, Set <String>> m){
		Set <String> s1 = m.get (key);
		if (s1 == null){
			Set <String> s = new HashSet <String>();
			s.add (newValue);
			m.put (key, s);
			return s;
		}
		else{
			if (s1.contains (newValue)){
				PerfLog.log3 (PerfLog.DEBUG, EMPTY_STRING, newValue + StringDecoder.decode("")); 
				return s1;
			}
			s1.add (newValue);
			return s1;
		}
	}
	
	/**
	 * Acts only when a backup exists: a missing file is copied back from it, and a file shorter
	 * than its backup is deleted and replaced.
	 */
	private void restoreFromBackup (File file){
		File bakFile = backupFileFor (file);
		if (!bakFile.exists()){
			return;
		}

		if (!file.exists()){
			PerfLog.log3 (PerfLog.WARN, this, StringDecoder.decode("") + file + StringDecoder.decode(""));
			if (FileOpsTool.createFileOps().copyFile (bakFile,  file)){
				return;
			}
			else{
				PerfLog.log3 (PerfLog.ERROR, this, StringDecoder.decode("") + bakFile + StringDecoder.decode("") + file);
			}
		}
		
		// Example: a 120-byte file with a 300-byte backup is replaced, while a file of equal or
		// greater length is kept.
		if (file.length() < bakFile.length()){
			PerfLog.log3 (PerfLog.WARN, this, StringDecoder.decode("") + file + StringDecoder.decode(""));  
			if (!file.delete()){
				PerfLog.log3 (PerfLog.ERROR, this, StringDecoder.decode("") + file + StringDecoder.decode(""));
			}
			else{
				if (FileOpsTool.createFileOps().copyFile (bakFile,  file)){
					return;
				}
				else{
					PerfLog.log3 (PerfLog.ERROR, this, StringDecoder.decode("") + bakFile + StringDecoder.decode("") + file);
				}
			}
		}
	}

	public boolean isSecondCaseSensitive() {
		return secondCaseSensitive;
	}
	
	/**
	 * Backups are on only when a named system property matches a fixed value, ignoring case.
	 */
	private boolean isBackupEnabled(){
		return System.getProperty (StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase (StringDecoder.decode(""));
	}

	public boolean isFirstCaseSensitive() {
		return firstCaseSensitive;
	}

	/**
	 * The backup sits in the same directory as the file; the test calls this method to place a
	 * backup copy.
	 */
	File backupFileFor (File file) {
		return new File (file.getParentFile(), file.getName() + "");
	}

	/**
	 * Counts keys, not key/value pairs.
	 */
	public int size() {
		return pairs.size();
	}

	/**
	 * Returns a new sorted list, so changes to it leave the index alone, unlike getValues.
	 */
	public List<String> getSortedValues(String key) {
		List <String> l = new ArrayList <String>();
		Set <String> set = pairs.get (key);
		if (set == null || set.size() == 0){
			return l;
		}
		l.addAll (set);
		Collections.sort (l);
		return l;
	}
	
	/**
	 * Skips the case conversion and validation that parse applies.
	 */
	public Set <String> addPair (String key, String newValue){
		return addToMap (key, newValue, pairs);
	}

	/**
	 * Returns how many values the removed key held, or 0 if the key was absent.
	 */
	public int removeKey(String key) {
		Set <String> set = pairs.remove (key);
		if (set == null){
			return 0;
		}
		return set.size();
	}
}
