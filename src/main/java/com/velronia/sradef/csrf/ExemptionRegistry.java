/*
 * Process-wide set of exemption keys stored in lower case, so add and contains match regardless of
 * case. add ignores null and contains returns false for it, and the CSRF filter reaches the set
 * through getInstance.
 */
package com.velronia.sradef.csrf;

import java.util.HashSet;
import java.util.Set;

public class ExemptionRegistry {

	private Set<String> entries;
	
	private static ExemptionRegistry instance;
	
	public static ExemptionRegistry getInstance() {
		if (instance == null) 
			instance = new ExemptionRegistry();
		
		return instance;
	}
	
	public ExemptionRegistry() {
		entries = new HashSet<String>();
	}
	
	public void add(String pageType) {
		if (pageType == null)
			return;

		entries.add(pageType.toLowerCase());
	}
	
	public boolean contains(String pageType) {
		if (pageType == null)
			return false;
		return entries.contains(pageType.toLowerCase());
	}
	
}
