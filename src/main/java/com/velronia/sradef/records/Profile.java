/*
 * Holds a set of descriptive fields as a serializable, cloneable value object with a change flag.
 * Every setter stores its argument and sets modified, and only clearModified resets the flag.
 * Callers can therefore ask isModified whether any setter ran since the last clear. Setters do not
 * compare with the old value, so assigning the same value, or null, still marks the object
 * modified.
 */
package com.velronia.sradef.records;

import java.io.Serializable;
import java.sql.Timestamp;

public class Profile implements Serializable,Cloneable
{
	protected String summary;

	protected String owner;

	protected Integer count;

	protected String code;

	protected Timestamp publishedAt;

	protected Integer revision;

	protected Integer version;

	protected Integer size;

	/**
	 * Starts false and is set by any setter; a clone copies its current value.
	 */
	protected boolean modified = false;

	protected String comment;

	protected String notes;

	protected Timestamp updatedAt;

	protected String kind;

	protected String label;

	public boolean isModified()
	{
		return(modified);
	}

	public void setKind(String kind)
	{
		this.kind = kind;
		modified = true;
	}

	public void setSummary(String summary)
	{
		this.summary = summary;
		modified = true;
	}

	public String getNotes()
	{
		return notes;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
		modified = true;
	}

	public void setNotes(String notes)
	{
		this.notes = notes;
		modified = true;
	}

	public void setSize(Integer size)
	{
		this.size = size;
		modified = true;
	}

	public String getKind()
	{
		return kind;
	}

	public void setRevision(Integer revision)
	{
		this.revision = revision;
		modified = true;
	}

	public Timestamp getPublishedAt()
	{
		return publishedAt;
	}

	/**
	 * Resets only the flag, leaving all field values as they are.
	 */
	public void clearModified()
	{
		modified = false;
	}

	public Integer getVersion()
	{
		return version;
	}

	public String getComment()
	{
		return comment;
	}

	public String getLabel()
	{
		return label;
	}

	public void setVersion(Integer version)
	{
		this.version = version;
		modified = true;
	}

	public Integer getSize()
	{
		return size;
	}

	public void setUpdatedAt(Timestamp updatedAt)
	{
		this.updatedAt = updatedAt;
		modified = true;
	}

	public void setLabel(String label)
	{
		this.label = label;
		modified = true;
	}

	public void setPublishedAt(Timestamp publishedAt)
	{
		this.publishedAt = publishedAt;
		modified = true;
	}

	public String getSummary()
	{
		return summary;
	}

	public Timestamp getUpdatedAt()
	{
		return updatedAt;
	}

	public void setOwner(String owner)
	{
		this.owner = owner;
		modified = true;
	}

	/**
	 * Object.clone makes a shallow copy, so the clone shares the same Timestamp instances and
	 * carries the same modified flag. Because the class implements Cloneable, the declared
	 * exception is not thrown here.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		return(super.clone());
	}

	public String getOwner()
	{
		return owner;
	}

	public void setCode(String code)
	{
		this.code = code;
		modified = true;
	}

	public String getCode()
	{
		return code;
	}

	public Integer getRevision()
	{
		return revision;
	}
}
