/*
 * Holds the attributes of one file entry and turns some of them into display text. The HTML
 * getters wrap the name, label or content type between fixed decoded fragments. The modified time
 * and the size go through FileUtils2 in a full form and a display form. The setters store values
 * without checks, so each getter reflects the last value set.
 */
package com.velronia.wefmanager.branding;

import com.velronia.util.FileUtils2;

import unnamed.StringDecoder;

public class FileDetails
{

	private String name;
	private String label;
	
	private String owner;
	private String group;
	
	private String mimeType;
	private boolean hidden;
	private boolean readOnly;
	
	/**
	 * Passed to the same FileUtils2 formatting overloads as size; its unit is whatever the caller
	 * stores.
	 */
	private long modified; 
	private long size;
	private String contentType;

	private boolean selected;

	public String getNameHtml()
	{
		// A name that was never set is concatenated as the text null.
		return  StringDecoder.decode("") + name + StringDecoder.decode("") + StringDecoder.decode("");
	}

	public String getLabelHtml()
	{
		return  StringDecoder.decode("") + label + StringDecoder.decode("") + StringDecoder.decode("") + StringDecoder.decode("");
	}

	public String getContentTypeHtml()
	{
		return StringDecoder.decode("") + contentType + StringDecoder.decode("") + StringDecoder.decode("") + StringDecoder.decode("");
	}

	public String getSelectedMarker()
	{ 
		if ( selected)
			return ""; 
		return "";
	}

	public String getModifiedFormatted()
	{ 
		return FileUtils2.formatFull( modified);
	}

	public String getModifiedDisplay()
	{ 
		return FileUtils2.formatDisplay( modified);
	}

	public String getSizeFormatted()
	{ 
		// A size equal to this exact value skips formatting and returns fixed text; every other
		// value, including zero or a negative one, goes to formatFull.
		if ( size == 9999999999999l)
			return StringDecoder.decode("");
		
		return FileUtils2.formatFull( size);
	}

	public String getSizeDisplay()
	{ 
		if ( size == 9999999999999l)
			return StringDecoder.decode("");
		
		return FileUtils2.formatDisplay( size);
	}

	/**
	 * The label text depends only on the hidden flag, not on the size.
	 */
	public String getSizeLabel()
	{
		if ( hidden)
			return StringDecoder.decode("");
		else
			return StringDecoder.decode("");
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setModified(long modified)
	{
		this.modified = modified;
	}

	public void setSize(long size)
	{
		this.size = size;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public String getOwner()
	{
		return owner;
	}

	public void setOwner(String owner)
	{
		this.owner = owner;
	}

	public String getGroup()
	{
		return group;
	}

	public void setGroup(String group)
	{
		this.group = group;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String access)
	{
		this.mimeType = access;
	}

	public boolean isReadOnly()
	{
		return readOnly;
	}

	public void setReadOnly(boolean readOnly)
	{
		this.readOnly = readOnly;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public void setHidden(boolean hidden)
	{
		this.hidden = hidden;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public String getName()
	{
		return name;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

}
