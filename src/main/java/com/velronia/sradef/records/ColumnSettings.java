/*
 * Holds display settings for one column as a serializable, cloneable value. Every setter raises
 * the modified flag, so callers can spot unsaved edits and reset the flag with clearModified once
 * the changes are stored.
 */
package com.velronia.sradef.records;

import java.io.Serializable;

public class ColumnSettings implements Serializable, Cloneable {

	protected Integer width;
	protected Integer recordId;

	protected boolean modified = false;

	protected String type;
	protected String name;
	protected Integer order;

	public Integer getRecordId() {
		return recordId;
	}

	public void clearModified() {
		modified = false;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
		modified = true;
	}

	public void setOrder(Integer o) {
		order = o;
		modified = true;
	}

	public String getName() {
		return name;
	}

	public boolean isModified() {
		return modified;
	}

	/**
	 * Makes a shallow copy: the copy shares the same immutable Integer and String values and keeps
	 * the current modified flag.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public void setName(String name) {
		this.name = name;
		modified = true;
	}

	public Integer getOrder() {
		return order;
	}

	public void setRecordId(Integer i) {
		recordId = i;
		modified = true;
	}

}
