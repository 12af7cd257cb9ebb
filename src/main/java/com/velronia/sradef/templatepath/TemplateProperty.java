package com.velronia.sradef.templatepath;

/**
 * Holds a keyed property with a label, a value and a note.
 */
public class TemplateProperty {

	private String	key;
	private String	label;
	private String	note;
	private String	value;

	
	public String getLabel() {
		return label;
	}

	public String getNote() {
		return note;
	}

	public String getValue() {
		return value;
	}

	public void setKey(String s) {
		this.key = s;
	}
	
	public String getKey() {
		return this.key;
	}
	
	public void setLabel(String s) {
		this.label = s;
	}

	public void setNote(String s) {
		this.note = s;
	}
	
	public void setValue(String s) {
		this.value = s;
	}

}
