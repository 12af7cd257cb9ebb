/*
 * Holds one cached text with its tag, a creation timestamp, a last-access time and a validity
 * flag, and writes or reads them as a small XML document through the inherited XmlReader helpers.
 * save builds a new document with one child element per field and hands it to saveTo. The tag and
 * content go in CDATA sections; the numbers and the flag go in as text. load parses a file and
 * reads the same fields back by element name.
 */
package com.velronia.store;

import com.velronia.license.log.PerfLog;
import com.velronia.lookup.XmlReader;

import java.io.File;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import unnamed.StringDecoder;

public class CacheRecord extends XmlReader{
	/**
	 * Stamped with current time
	 */
	private long timestamp = System.currentTimeMillis();

	private String tag;
	
	/**
	 * @return the tag stored with the content
	 */
	public String getTag(){
		return tag;
	}
	
	/**
	 * Milliseconds value set at construction, by setLastAccessed or from a loaded file; reading it
	 * with the getter does not change it.
	 */
	private long lastAccessed;
	
	private boolean valid;
	/**
	 * Stays false until load succeeds or a caller sets it; save leaves it untouched.
	 */
	private boolean loaded = false;

	private String content;
	
	/**
	 * @param loaded whether or not the record has been loaded
	 */
	public void setLoaded (boolean loaded)
	{
		this.loaded = loaded;
	}
	
	/**
	 * @param content the cached content
	 */
	public void setContent (String content)
	{
		this.content = content;
	}
	
	/**
	 * @param tag the tag stored with the content
	 */
	public void setTag (String tag)
	{
		this.tag = tag;
	}

	/**
	 * @return whether the record is valid
	 */
	public boolean isValid ()
	{
		return valid;
	}
	
	public boolean save (File file){
		// Replaces any document held from an earlier save or load, so the output holds only the
		// current field values.
		document = createDocument ();
		
		Node rootNode = document.createElement (StringDecoder.decode(""));
		document.appendChild (rootNode);
		
		Element element = document.createElement (StringDecoder.decode(""));
		element.appendChild (document.createCDATASection (tag));
		
		rootNode.appendChild (whitespace (2));
		rootNode.appendChild (element);
		
		Element element1 = document.createElement (StringDecoder.decode(""));
		element1.appendChild (document.createCDATASection (content));
		
		rootNode.appendChild (whitespace (2));
		rootNode.appendChild (element1);
		
		Element element2 = document.createElement ("");
		// The long and boolean fields are written as their Java string forms, such as "1700" or
		// "true", which load reads back with readLong and a string comparison.
		element2.appendChild (document.createTextNode (timestamp + ""));
		
		rootNode.appendChild (whitespace (2));
		rootNode.appendChild (element2);
		
		Element element3 = document.createElement (StringDecoder.decode(""));
		element3.appendChild (document.createTextNode (valid + ""));
		
		rootNode.appendChild (whitespace (2));
		rootNode.appendChild (element3);
		
		Element element4 = document.createElement (StringDecoder.decode(""));
		element4.appendChild (document.createTextNode (lastAccessed + ""));
		
		rootNode.appendChild (whitespace (2));
		rootNode.appendChild (element4);
		
		rootNode.appendChild (whitespace (2));
		rootNode.appendChild (element4);
		
		rootNode.appendChild (whitespace (0));
		
		// The result is whatever the inherited saveTo reports for writing the file.
		return saveTo (file);
	}
	
	public long getTimestamp() {
		return timestamp;
	}

	public boolean load (File file) {
		// A missing file fails quietly, while a file that will not parse is logged at error level.
		if (!file.exists()){
			return false;
		}
		
		if (!parseFile (file)){
			PerfLog.log3 (PerfLog.ERROR, this, StringDecoder.decode("") + file.getAbsolutePath());
			return false;
		}
		
		tag = readText (StringDecoder.decode(""));
		content = readText (StringDecoder.decode(""));
		// Both numeric reads pass 0 as their fallback argument.
		timestamp = readLong ("", 0);
		lastAccessed = readLong (StringDecoder.decode(""), 0);
		// valid is true only when the read text equals one fixed value, so any other text leaves
		// the record invalid.
		valid = readString (StringDecoder.decode(""), StringDecoder.decode("")).equals (StringDecoder.decode(""));
		// Set only after every field has been read, so an early return above leaves the flag as it
		// was.
		setLoaded (true);
		return true;
	}

	public boolean isLoaded ()
	{
		return loaded;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	public void setLastAccessed (long lastAccessed){
		this.lastAccessed = lastAccessed;
	}

	public long getLastAccessed() {
		return lastAccessed;
	}

	public String getContent() {
		return content;
	}
	
	public void setValid (boolean valid) {
		this.valid = valid;
	}

	/**
	 * Together with the timestamp field initializer, this stamps a new record with the current
	 * time, and the record starts out valid.
	 */
	public CacheRecord (){
		lastAccessed = System.currentTimeMillis();
		valid = true;
	}
}
