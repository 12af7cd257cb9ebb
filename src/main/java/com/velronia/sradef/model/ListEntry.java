package com.velronia.sradef.model;

/** One line of a list ContentIncluder builds: an entry of a record, or a link to another record */
public class ListEntry {

	/**
	 * When link is true, the entry points to another record instead of being one of the record's
	 * own entries. Every field starts unset: null, or false.
	 */
	private boolean link;
	private String label;
	private String category;
	private String value;
	private String section;

	public boolean isLink() { return link; }
	public void setLink(boolean link) { this.link = link; }
	public String getLabel() { return label; }
	public void setLabel(String label) { this.label = label; }
	public String getCategory() { return category; }
	public void setCategory(String category) { this.category = category; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
	public String getSection() { return section; }
	public void setSection(String section) { this.section = section; }
}
