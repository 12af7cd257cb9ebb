/*
 * Holds a count and an enabled flag as plain mutable state, set and read through paired accessors.
 */
package com.velronia.sradef.export;

public class ExportOptions {
	private int count;
	private boolean enabled;
	
	public void setCount(int count) {
		this.count = count;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public int getCount() {
		return count;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
}
