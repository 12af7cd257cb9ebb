package com.velronia.sradef.template;

/**
 * Holds a template name prefix and the number of templates
 * sharing that prefix.
 */
public class TemplateCount {
	
	private String templateName;
	private int count;
	
	public int getCount() {
		return count;
	}
	public String getName() {
		return templateName;
	}
	public void setName(String s) {
		this.templateName = s;
	}
	public void setCount(int count) {
		this.count = count;
	}

}
