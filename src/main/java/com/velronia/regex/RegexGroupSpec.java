/*
 * Value object pairing a regex pattern with a group index and an occurrence number. Equality and
 * hashing both use all three fields, so specs with equal pattern, group index and occurrence are
 * interchangeable as map keys. The default constructor gives an empty pattern and -1 for both
 * numbers.
 */
package com.velronia.regex;

import java.io.Serializable;

/**
 * RegexGroupSpec
 * Regex, group index and occurrence structure is presented here
 */
public class RegexGroupSpec implements Serializable, Cloneable {				
	static final long VERSION_ID = 2829014653659226000L;
	private String pattern;
	private int groupIndex;
	private int occurrence;

	
	public int getOccurrence() {
		return occurrence;
	}

	
	public String getPattern() {
		return pattern;
	}

	
	public void setOccurrence(int occur) {
		this.occurrence = occur;
	}

	
	public void setGroupIndex(int index) {
		this.groupIndex = index;
	}

	public void setPattern(String regexPattern) {
		this.pattern = regexPattern;
	}
	
	public RegexGroupSpec() {
		this.pattern = "";
		this.groupIndex = -1;
		this.occurrence = -1;
	}
	
	/**
	 * equals and hashCode call methods on the pattern, so a null pattern makes them throw
	 * NullPointerException.
	 */
	public RegexGroupSpec(String regexPattern, int groupIndex, int occurrence) {
		this.pattern = regexPattern;
		this.groupIndex = groupIndex;
		this.occurrence = occurrence;
	}
	
 	
 	public int getGroupIndex() {
 		return groupIndex;
 	}
 	
	@Override
	public String toString() {
		return this.pattern + unnamed.A.F("") + this.groupIndex + unnamed.A.F("") + this.occurrence;
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof RegexGroupSpec)) {
			return false;
		}
		boolean b = true;
		RegexGroupSpec that = (RegexGroupSpec) object;
		return b & this.occurrence == that.occurrence & this.groupIndex == that.groupIndex & this.pattern.equals(that.pattern);
	}

	@Override
	public int hashCode() {
		// Combines the fields with multiplier 31; e.g. a pattern hash h with group 2 and
		// occurrence 1 gives (h*31+2)*31+1.
		return (this.pattern.hashCode() * 31 + this.groupIndex) * 31 + this.occurrence;
	}
	

	/**
	 * Shallow copy through Object.clone, so the pattern String is shared; String is immutable.
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
}
