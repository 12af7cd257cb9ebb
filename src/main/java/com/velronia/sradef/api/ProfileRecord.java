/*
 * Read-only profile view: labels, notes, numeric limits, a long timestamp and template formatting
 * with an sgid.
 */
package com.velronia.sradef.api;

public interface ProfileRecord {
	public String getLabel();
	public Integer getMaxValue();
	public String format(String template, String sgid);
	public String getNotes();
	public long getTimestamp();
	public Integer getTimeout();
	public String getLabel2();
	
}
