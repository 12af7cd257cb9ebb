/*
 * A serializable, cloneable bean for a named value with type, owner, description and data fields.
 * Only setName, setValue and setData change it, and each of them sets dirty.
 */
package com.velronia.sradef.records;

import java.io.Serializable;

/**
 * Bean part of RecordDao: a named, typed value that belongs to an owner.
 */
public class Options implements Serializable, Cloneable {

	protected Integer id;
	protected Integer originalId;
	protected String name;
	protected Integer typeId;
	protected String value;
	protected Integer ownerId;
	protected String description;
	protected String data;
	/**
	 * Set by the three setters and never cleared in this class.
	 */
	protected boolean dirty = false;

	public boolean isDirty() { return dirty; }

	public Integer getId() { return id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; dirty = true; }
	public String getEntryName() { return name; }
	/**
	 * getLabel returns value, getNotes description, getMaxValue typeId and getTimeout ownerId.
	 */
	public String getLabel() { return value; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; dirty = true; }
	public String getNotes() { return description; }
	public Integer getMaxValue() { return typeId; }
	public Integer getTimeout() { return ownerId; }
	public String getData() { return data; }
	public void setData(String data) { this.data = data; dirty = true; }

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone makes a shallow copy that shares the same field objects and copies the
		// dirty flag.
		return super.clone();
	}
}
