/*
 * Keeps a bounded, named log of Labeled entries in a RingBuffer and exposes it through CacheEntry.
 * The constructor calls store, which logs the name, records the current stack trace and registers
 * with TaskRegistry; touch unregisters. isValid and invalidate swap in an empty buffer of the same
 * capacity. getContentType renders every entry, one per line, in buffer index order.
 */
package com.velronia.util;

import com.velronia.license.log.PerfLog;

import com.velronia.cache3.CacheEntry;
import com.velronia.errors.ServiceException;

import unnamed.StringDecoder;

public class EventLog implements CacheEntry {
	private RingBuffer<Labeled> buffer;
	private int capacity = 200;
	private String stackTrace; 
	private String name; 
	private static final int DEFAULT_CAPACITY = 200; 
	
	/**
	 * 
	 * @param e the entry to add
	 */
	public void add (Labeled e) {
		buffer.add (e);		
	}
	
	@Override
	public String getContentType() {
		int count = buffer.size();
		StringBuffer sb = new StringBuffer (4096);
		for (int i= 0; i < count; i ++) {
			sb.append(buffer.get(i).toString()).append(FileUtils2.LINE_SEPARATOR);
		}
		return sb.toString();
	}	
	
	@Override
	public void touch() {
		TaskRegistry.getInstance().unregister(this);
	}
	
	@Override
	public void store() {
		PerfLog.log (PerfLog.INFO, this, StringDecoder.decode("")  + getPath() + StringDecoder.decode("") );
		// getEtag returns this stack trace, so it shows where store was last called.
		this.stackTrace = FileUtils2.stackTraceToString (new Throwable ());
        TaskRegistry.getInstance().register(this);		
	}	
	
	@Override
	public boolean isValid() {
		try {
			// Replaces the buffer with a new empty one of the stored capacity, dropping every
			// entry. If RingBuffer throws, the old buffer is kept and the error is logged, and the
			// method still returns true.
			buffer = new RingBuffer<Labeled>(capacity);
		} catch (ServiceException e) {
			PerfLog.log (PerfLog.ERROR, this, e.getMessage(), e);
		}
		return true;	
	}	
	
	@Override
	public boolean isCompressed() {
		return true;
	}

	@Override
	public String getEtag() {
		if (this.stackTrace == null) {
			return ""; 
		}
		return stackTrace; 
	}
	
	@Override
	public String getName2() {
		return StringDecoder.decode("") + this.buffer.size() + StringDecoder.decode("") + this.name; 
	}
	
	@Override
	public void invalidate () {
		isValid();
	}
	
	
	public EventLog () throws ServiceException {
		// Uses the current time in ms as the name, and the default capacity of 200.
		this (System.currentTimeMillis() + "" , DEFAULT_CAPACITY); 
	}
	
	
	public EventLog (String name, int capacity) throws ServiceException {
		this.buffer = new RingBuffer<Labeled>(capacity);
	    this.capacity = capacity;
	    this.name = name; 
		store(); 
	}

	@Override
	public int getSize() {
		return buffer.size();
	}

	@Override
	public String getPath() {
		return this.name;
	}

	/**
	 * Linear scan in buffer index order. Returns the first entry whose title equals key, or null
	 * when none does.
	 */
	public Labeled findByKey (String key) {
		int size = buffer.size(); 
		for (int i=0; i < size; i ++) {
			Labeled returnMe = buffer.get(i); 
			if (returnMe.getTitle().equals(key)) {
				return returnMe; 
			}
		}
		return null; 
	}
	

}
