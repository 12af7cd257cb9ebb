/*
 * Stores a minimum and maximum index pair, both -1 until set, and reports whether the pair forms a
 * usable range.
 */
package com.velronia.regex;

/**
 * MatchRange
 * Holds start and end of an index
 */
public class MatchRange {
	private int minIndex;
	private int maxIndex;
	
	public MatchRange() {
		this.minIndex = -1;
		this.maxIndex = -1;
	}
	
	public void setMaxIndex(int index) {
		this.maxIndex = index;
	}
	
	@Override
	public String toString() {
		return unnamed.A.F("") + this.minIndex + unnamed.A.F("") + this.maxIndex;
	}
	
	public int getMaxIndex(){		
		return maxIndex;
	}
	
	public void setMinIndex(int index) {
		this.minIndex = index;
	}	

	
	/**
	 * Valid when minIndex is non-negative and maxIndex is at least minIndex; e.g. (3,3) and (3,7)
	 * pass, while (3,2) and (-1,-1) fail.
	 */
	public boolean isValid() {
		return (maxIndex == minIndex && minIndex >= 0) ? true : ((minIndex >=0 && maxIndex > minIndex) ? true : false);
	}
	
	public int getMinIndex(){		
		return minIndex;
	}
}
