/*
 * Holds settings for one field (size, label, rank, title, description, order) as a serializable,
 * cloneable value. Each setter marks it modified, and clearModified resets the flag once the
 * changes are stored.
 */
package com.velronia.sradef.records;

import java.io.Serializable;

public class FieldSettings implements Serializable, Cloneable  {
	
	protected Integer 		size;
	protected String 		label;
	protected Integer 		rank;
	
	protected boolean  		modified = false;
	
	protected String  		title;
	protected String  		description;
	protected Integer 		order;

    
    public void setSize(Integer v) {size = v; modified = true; }
    public void clearModified() { modified = false; }
    
	public String 	getLabel() 			{ return label; }
	public void 	setLabel(String l) 	{ label = l; modified = true; }
	public void 	setOrder(Integer r) { order = r; modified = true; }
	public String getTitle() { return title; }
	public boolean isModified() { return modified; }
	public Integer 	getOrder() { return order; }
	public void setTitle(String title) { this.title = title; modified = true; }
	public void setDescription(String description) { this.description = description; modified = true; }
	public Integer getSize() { return size; }
	public String getDescription() { return description; }
	
	/**
	 * Makes a shallow copy: the fields are immutable Integer and String values, and the modified
	 * flag is copied as it stands.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
}
