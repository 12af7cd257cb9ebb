/*
 * Holds a small set of descriptive fields as a serializable, cloneable value object with a change
 * flag. Every setter stores its argument and sets modified, which stays true until clearModified
 * is called, so isModified tells callers whether any setter ran since the last clear. Assigning an
 * equal value still counts as a change. The clone is shallow, sharing the createdAt Timestamp and
 * copying the current flag.
 */
package com.velronia.sradef.records;

import java.io.Serializable;
import java.sql.Timestamp;

public class TrackedRecord implements Serializable,Cloneable
{
	protected Integer pages;

	protected Integer rank;

	protected String description;

	protected String author;

	protected String title;

	protected Timestamp createdAt;

	protected Integer position;

	protected boolean modified = false;

	public Integer getPages()
	{
		return pages;
	}

	public Object clone() throws CloneNotSupportedException
	{
		return(super.clone());
	}

	public void clearModified()
	{
		modified = false;
	}

	public void setDescription(String description)
	{
		this.description = description;
		modified = true;
	}

	public Timestamp getCreatedAt()
	{
		return createdAt;
	}

	public void setPages(Integer pages)
	{
		this.pages = pages;
		modified = true;
	}

	public String getDescription()
	{
		return description;
	}

	public void setRank(Integer rank)
	{
		this.rank = rank;
		modified = true;
	}

	public Integer getRank()
	{
		return rank;
	}

	public boolean isModified()
	{
		return(modified);
	}

	public void setCreatedAt(Timestamp createdAt)
	{
		this.createdAt = createdAt;
		modified = true;
	}

	public String getAuthor()
	{
		return author;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
		modified = true;
	}

	public void setAuthor(String author)
	{
		this.author = author;
		modified = true;
	}
}
