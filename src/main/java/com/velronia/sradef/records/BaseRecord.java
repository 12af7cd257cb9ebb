/*
 * Holds the common fields of a record, a key, name, notes, type, status, owner and two timestamps,
 * and tracks whether any has changed: every setter raises the modified flag and clearModified
 * lowers it. savedKey has no accessor here and is kept by subclasses.
 */
package com.velronia.sradef.records;

import java.io.Serializable;
import java.sql.Timestamp;

public class BaseRecord implements Serializable, Cloneable {

	protected String key;
	protected String savedKey;
	protected String name;
	protected String notes;	
	protected String type;
	protected String status;	
	protected String owner;
	protected Timestamp createdAt;
	protected Timestamp updatedAt;
	
	/**
	 * Only clearModified and subclass code lower this flag.
	 */
	protected boolean modified = false;

	public String getStatus() {
		return status;
	}
	
	public void setNotes(String n) {
		notes = n;
		modified = true;
	}
	
	public void setUpdatedAt(Timestamp n) {
		updatedAt=n;
		modified = true;
	}
	
	public String getKey() {
		return key;
	}
	
	public Timestamp getCreatedAt() {
		return createdAt;
	}
	
	/**
	 * Object.clone makes a shallow copy, so the copy shares the same mutable Timestamp objects
	 * with the original.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	public String getType() {
		return type;
	}
	
	public boolean isModified() {
		return modified;
	}
	
	public void setType(String n) {
		type = n;
		modified = true;
	}
	
	public void setStatus(String n) {
		status = n;
		modified = true;
	}
	
	public String getName() {
		return name;
	}
	
	public void setKey(String n) {
		key = n;
		modified = true;
	}

	public void setCreatedAt(Timestamp n) {
		createdAt = n;
		modified = true;
	}

	public void clearModified() {
		modified = false;
	}
	
	public void setName(String n) {
		name = n;
		modified = true;
	}
	
	public void setOwner(String n) {
		owner = n;
		modified = true;
	}

	public String getNotes() {
		return notes;
	}

	public Timestamp getUpdatedAt() {
		return updatedAt;
	}

	public String getOwner() {
		return owner;
	}	
	
}
