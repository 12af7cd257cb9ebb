/*
 * Describes a labelled link to a path; getContent builds the content from that path with
 * ArchiveBuilder only while the entry is enabled, and returns fixed text otherwise.
 */
package com.velronia.wefmanager.branding;

import com.velronia.wefmanager.archive.ArchiveBuilder;

import java.io.File;

import unnamed.StringDecoder;

public class LinkEntry
{
	private String path;
	private boolean enabled;
	private String label;
	
	public String getLabel()
	{
		return label;
	}

	public String getContent() 
	{
		if ( enabled)
		{
			// path must be set before this runs, since new File rejects a null path.
			return new ArchiveBuilder().build( new File(path), 1);
		}
		else
			return StringDecoder.decode("");
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public String getPath()
	{
		return path;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
}
