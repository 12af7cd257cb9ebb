/*
 * Holds a record's id, label, description and timestamp as a serializable, cloneable bean. Each
 * setter raises the changed flag, and only markClean lowers it, so callers can tell whether any
 * value was set since the last clean point.
 */
package com.velronia.sradef.records;

import java.io.Serializable;
import java.sql.Timestamp;

public class RecordBean implements Serializable, Cloneable {

	protected Integer recordId;
	protected Integer referenceId;
	protected String label;
	protected String description;
	protected Timestamp timestamp;
	protected boolean changed = false;

	public RecordBean() {
		super();
	}

	public Integer getRecordId() {
		return this.recordId;
	}

	public void setRecordId(Integer recordId) {
		this.recordId = recordId;
		changed = true;
	}

	public void setLabel(String label) {
		this.label = label;
		changed = true;
	}

	public String getLabel() {
		return label;
	}

	public void setDescription(String desc) {
		description = desc;
		changed = true;
	}

	public String getDescription() {
		return description;
	}

	public void setTimestamp(Timestamp tim) {
		timestamp = tim;
		changed = true;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public boolean isChanged() {
		return changed;
	}

	public void markClean() {
		changed = false;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone makes a shallow copy, so the clone shares the same Timestamp instance and
		// keeps the current changed flag.
		return super.clone();
	}
}
