/*
 * Keeps an in-memory log of recorded entries in one shared instance, which registers itself with
 * the task scheduler when it is created. Callers add entries through record and read them back
 * through getEntries, either all of them or one category. Each scheduled, non-manual run builds a
 * new list that holds only entries from the last ten minutes and puts it in place of the old one.
 */
package com.velronia.sradef.build;

import com.velronia.tasks.Task;
import com.velronia.tasks.TaskScheduler;
import com.velronia.util.FileUtils2;
import unnamed.StringDecoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ActivityTracker implements Task {

	/**
	 * Used only as the monitor that guards lazy creation in getInstance.
	 */
	private static String lock = "mymutex";
	
	public static class Entry {
		
		/** Time the entry was recorded */
		public long timestamp;
		
		public String origin;
		
		public String type;
		
		public String detail;
		
		/** Entries are filtered by this value */
		public String category;
		public String elapsedText() {
			return FileUtils2.formatElapsed(System.currentTimeMillis() - timestamp);
		}
		
		public String startText() {
			return FileUtils2.formatTime(timestamp);
		}
	}
	
	@Override
	public String getName3() {
		return StringDecoder.F("");
	}

	@Override
	public void execute(boolean manual) {
		// Manual runs do nothing, so only scheduled runs purge old entries.
		if (manual) {
			return;
		}
		purgeOld();
	}
	
    /**
     * Starts empty with room for 100 entries. purgeOld clears this list and then replaces it, so a
     * list that getEntries returned earlier without a category ends up empty.
     */
    private List<Entry> entries = new Vector<Entry>(100);
    private static ActivityTracker instance = null;
    
    private ActivityTracker() {
    	TaskScheduler.getInstance().addTask(this);
    }
    
    private void purgeOld() {
    	List<Entry> newlist = new Vector<Entry>(300);
    	// Example: at a current time of 1,000,000 ms the cutoff is 400,000. An entry stamped
    	// 400,001 is kept, and one stamped exactly 400,000 is dropped.
    	long window = System.currentTimeMillis() - 10 * 60000; // Keep the last 10 minutes only.
    	for (int i=0; i<this.entries.size(); i++) {
    		if (this.entries.get(i).timestamp > window) {
    			newlist.add(this.entries.get(i));
    		}
    	}
    	this.entries.clear();
    	this.entries = newlist;
    }
    
    public static ActivityTracker getInstance() {
    	synchronized(lock) {
    		if (instance == null) {
    			instance = new ActivityTracker();
    		}
    		return instance;
    	}
    }
    
    /**
     * Returns the entry count after the add, so the first record on an empty tracker returns 1.
     */
    public int record(String origin, String type, String detail, String category) {
    	Entry e = new Entry();
    	e.origin = origin;
    	e.type = type;
    	e.detail = detail;
    	e.category = category;
    	e.timestamp = System.currentTimeMillis();
    	this.entries.add(e);
    	return this.entries.size();
    }
    
    public List<Entry> getEntries(String category) {

    	// A null or empty category returns the live list itself, not a copy.
    	if (category == null || category.length() == 0) {
    		return this.entries;
    	}
    	
    	List<Entry> newlist = new ArrayList<Entry>(50);
    	for (int i=0; i<this.entries.size(); i++) {
    		// The match uses equals, so the category must be the exact, case-sensitive value that
    		// was recorded.
    		if (this.entries.get(i).category.equals(category)) {
    			newlist.add(this.entries.get(i));
    		}
    	}
    	return newlist;
    }
}
