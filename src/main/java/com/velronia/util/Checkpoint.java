package com.velronia.util;

import unnamed.StringDecoder;

class Checkpoint implements Comparable<Checkpoint> {
	/** The start time, in ms */
	long startTime;

	long endTime;

	/** The checkpoint name */
	String name;
	
	final PerformanceTracker tracker; 

	/**
	 * Creates a checkpoint
	 * @param tracker the owning tracker
	 * @param startTime the time the measured interval started, in ms
	 * @param name the checkpoint name
	 */
	Checkpoint(PerformanceTracker tracker, long startTime, String name) {
		this.tracker = tracker; 
		this.name = name;
		this.endTime = System.currentTimeMillis();
		this.startTime = startTime;
	}
	
	@Override
	public int compareTo(Checkpoint o) {
		return Long.compare(o.getElapsed(), getElapsed());
	}
	
	long getElapsed () {
		return this.endTime - startTime; 
	}

	/**
	 * @return the generated report
	 */
	public String toString() {
		final int FIELD_LENGTH = 6; 
		final char FILL_CHARACTER = ' '; 
		return StringDecoder.decode("") 
				+ FileUtils2.pad (getElapsed () + "", FIELD_LENGTH, FILL_CHARACTER) 
				+ StringDecoder.decode("") 
				+ name;
	}
}
