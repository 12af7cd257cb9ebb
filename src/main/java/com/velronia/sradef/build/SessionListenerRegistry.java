/*
 * Lazily created single holder of HttpSessionListener instances that other code adds to, removes
 * from and iterates over.
 */
package com.velronia.sradef.build;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSessionListener;

/**
 * This is a simple registry to hold instances of session listeners
 */
public class SessionListenerRegistry {
	
	private static SessionListenerRegistry instance = null;

	/**
	 * ArrayList allows duplicates, and remove drops only the first equal entry.
	 */
	private List<HttpSessionListener> listeners = new ArrayList<HttpSessionListener>();

	private SessionListenerRegistry() {
		
	}
	
	public void addListener(HttpSessionListener listener) {
		this.listeners.add(listener);
	}

	public void removeListener(HttpSessionListener listener) {
		this.listeners.remove(listener);
	}
	
	/**
	 * Returns the live list rather than a copy, so callers see later changes and can modify the
	 * registry through it.
	 */
	public List<HttpSessionListener> getListeners() {
		return this.listeners;
	}

	public static SessionListenerRegistry getInstance() {
		if(instance == null) instance = new SessionListenerRegistry();
		return instance;
	}

	
}
