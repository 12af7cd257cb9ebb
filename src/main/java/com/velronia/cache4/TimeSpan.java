package com.velronia.cache4;

/**
 * Simple wrapper to encapsulate 
 * a time range. 
 * 
 */
public class TimeSpan {

	private long start;
	private long end;
	
	public void setStart(final long start) {
		this.start = start;
	}
	
	public void setEnd(final long end) {
		this.end = end;
	}
	
	public long getEnd() {
		return end;
	}
	
	public long getStart() {
		return start;
	}
}
