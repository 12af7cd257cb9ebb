/*
 * Serializable holder for one entry's label, enabled flag, level and an array of UploadInfo items,
 * with plain getters and setters and no logic.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class LinkSettings implements Serializable
{
	/** If this entry is enabled */
	private boolean enabled;
	
	private String label;
	
	private int level;
	
	private UploadInfo[] entries;
	
	public UploadInfo[] getEntries()
	{
		return entries;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public int getLevel()
	{
		return level;
	}

	public void setLevel(int level)
	{
		this.level = level;
	}

	public String getLabel()
	{
		return label;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	/**
	 * Stores the caller's array reference, not a copy, so later changes to that array show through
	 * getEntries.
	 */
	public void setEntries(UploadInfo[] entries)
	{
		this.entries = entries;
	}

}
