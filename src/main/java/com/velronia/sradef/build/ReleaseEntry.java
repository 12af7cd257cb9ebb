/*
 * Describes a release parsed from a single delimited string: tokens 0 and 1, joined by a decoded
 * separator, form the name, and token 2 is a millisecond timestamp. Entries sort newest first, and
 * getAge formats the time elapsed since the timestamp.
 */
package com.velronia.sradef.build;

import com.velronia.util.ArgumentTokenizer;
import com.velronia.util.FileUtils2;

import unnamed.StringDecoder;

public class ReleaseEntry implements Comparable<ReleaseEntry>{
	
	private String name;
	private long timestamp;

	public void setName(String name) {
		this.name = name;
	}

	public ReleaseEntry() {
		
	}
	
	public ReleaseEntry(String entry) {
		this.name = parseName(entry);
		this.timestamp = parseTimestamp(entry);
	}

	/**
	 * The larger timestamp sorts first, e.g. 2000 against 1000 gives -1; the result is never 0,
	 * and equal timestamps give 1.
	 */
	public int compareTo(ReleaseEntry o) {
		if(this.timestamp > o.timestamp) {
			return -1;
		} else {
			return 1;
		}
	}
	
	/**
	 * Needs at least two tokens after splitting by the decoded delimiter.
	 */
	public static String parseName(String entry) {
		ArgumentTokenizer at = new ArgumentTokenizer(entry, StringDecoder.decode(""));
		return at.getToken(0) + StringDecoder.decode("") + at.getToken(1);
	}
	
	public long getTimestamp() {
		return timestamp;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Token 2 must be a decimal long; otherwise the Long constructor throws NumberFormatException.
	 */
	public static long parseTimestamp(String entry) {
		ArgumentTokenizer at = new ArgumentTokenizer(entry, StringDecoder.decode(""));
		return new Long(at.getToken(2)).longValue();
	}

	/**
	 * Measured against the current clock, so repeated calls return growing ages.
	 */
	public String getAge() {
		return FileUtils2.formatDuration(System.currentTimeMillis() - timestamp) + StringDecoder.decode("");
	}

	public void setTimestamp(long releaseDate) {
		this.timestamp = releaseDate;
	}

}
