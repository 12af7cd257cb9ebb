/*
 * Mutable bean extending DisplayOption that carries a name, a count and a level, two boolean flags
 * and an optional ArchiveClassLoader handler, with plain getters and setters; toString returns the
 * name.
 */
package com.velronia.sradef.model;

import com.velronia.k.e.loader.ArchiveClassLoader;

public class RequestState extends DisplayOption 
{
	private String name;
	/**
	 * Stays null until setHandler is called, so callers of getHandler must handle null.
	 */
	private ArchiveClassLoader handler = null;
	private int count;
	private boolean enabled;
	private boolean active;
	private int level;
	
	public String getName() {	return name;	}
	public void setCount(int count) {			this.count = count;	}
	public String toString() {	return name; }
	public void setName(String name) {		this.name = name;	}
	public boolean isActive() {	return this.active;	}
	/**
	 * Writes the caption field inherited from DisplayOption; getCaption reads the same field.
	 */
	@Override
	public void setCaption(String string) {	this.caption = string; }
	public int getLevel() {	return this.level;	}
	public boolean isEnabled() {	return enabled;	}

	/**
	 * Any text that Integer.parseInt rejects, including null, sets count to 0 instead of throwing.
	 * For example, "12" gives 12 and "abc" gives 0.
	 */
	public void parseCount(String count) 
	{
		try {
			this.count = Integer.parseInt(count);
		} catch(NumberFormatException nfe) {
			this.count = 0;
		}
	}
	
	@Override
	public String getCaption() {		return this.caption;	}
	public void setLevel(int level) {	this.level = level;	}
	public void setHandler(ArchiveClassLoader handler) {	this.handler = handler; }
	public int getCount() {	return count;	}
	public void setActive(boolean active) {		this.active = active;	}
	public ArchiveClassLoader getHandler() {		return handler;	}
	public void setEnabled(boolean enabled) {	this.enabled = enabled;	}
}
