/*
 * Keeps a shared list of MessageListener objects and sends each message to all of them, with a
 * timestamp in front. broadcast calls onError and broadcastUpdate calls onInfo, in the order the
 * listeners were added; getInstance creates the shared instance on first use.
 */
package com.velronia.license.core;

import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;

import java.util.ArrayList;
import java.util.List;

public class Broadcaster {
	private static Broadcaster instance = null;
	private List<MessageListener> list;
	
	public Broadcaster() {
		list = new ArrayList <> (10);
	}

	public void addListener(MessageListener listener) {
		list.add(listener);
	}
	
	public void broadcast(String message) {
		// The message becomes the timestamp, then the text from unnamed.A.F, then the original
		// message.
		message = createTimestamp() + unnamed.A.F("") + message;
		try {
			// If a listener throws, the listeners after it get nothing, and the exception is
			// logged, not rethrown.
			for (int i = 0; i<list.size(); i++) {
				list.get(i).onError(message);
			}
		} catch (Exception e) {
			PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
		}
	}
	

	public static Broadcaster getInstance() {
		if (instance == null) {
			instance = new Broadcaster();
		}
		
		return instance;
	}

	public void broadcastUpdate(String message) {
		message = createTimestamp() + unnamed.A.F("") + message;
		
		try {
			for (int i = 0; i<list.size(); i++) {
				list.get(i).onInfo(message);
			}
		} catch (Exception e) {
			PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
		}
	}

	/** Creates the timestamp and returns it */
    private String createTimestamp() {
    	// Uses raw epoch milliseconds when the property matches case-insensitively, and a
    	// formatted time otherwise; an unset property counts as empty.
    	if (System.getProperty(unnamed.A.F(""), "").equalsIgnoreCase(unnamed.A.F(""))) {
    		return "" + System.currentTimeMillis();
    	}

    	return FileUtils2.formatTime(System.currentTimeMillis());
    }
}
