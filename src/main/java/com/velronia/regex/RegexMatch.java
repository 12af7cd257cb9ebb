/*
 * Records one regex match: its start and end offsets in the searched text, the matched text, and
 * an ordered list of captured group strings that callers append through addGroup.
 */
package com.velronia.regex;

import java.util.ArrayList;
import java.util.List;

/**
 * RegexMatch
 * A single match of a regular expression: its position, text and groups
 */
public class RegexMatch {		
	private int end;
	private String text;
	private int start;
	private List<String> groups;
		
	public void setStart(int start) {
		this.start = start;
	}


	
	public void setEnd(int end) {
		this.end = end;
	}


	@Override
	public String toString() {
		return unnamed.A.F("") + start + unnamed.A.F("") + end + unnamed.A.F("") + text;
	}

	
	public String getText() {
		return text;
	}
	

	public int getGroupCount() {
		return groups.size();
	}
	
	/**
	 * Indexes at or past the end give an empty string instead of an exception; e.g. with 2 groups,
	 * index 2 returns an empty string.
	 */
	public String getGroup(int index) {
		if (index >= groups.size()) {
			return "";
		}
		return groups.get(index);
	}
	
	
	public int getEnd(){		
		return end;
	}
	
	
	/**
	 * Returns the new group count, so the first added group yields 1.
	 */
	public int addGroup(String pattern) {
		this.groups.add(pattern);
		return groups.size();
	}
	
	
	public List<String> getGroups() {
		return groups;
	}
	
	
	public void setText(String text) {
		this.text = text;
	}
	

	public int getStart(){		
		return start;
	}
	

	public RegexMatch(int start, int end, String text) {
		this.start = start;
		this.end = end;
		this.text = text;
		this.groups = new ArrayList<String>(5); 
	}
}
