/*
 * Represents one template tag, filled either by parse from a '|'-separated string or through
 * setters. getDisplayText chooses the text to show: the tooltip if it is non-blank, else the href,
 * else the value. It formats that text as a link through FileUtils2 unless it starts with one of
 * two fixed prefixes. equals and toString both work on the value alone.
 */
package com.velronia.sradef.template;

import com.velronia.util.ArgumentTokenizer;
import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;

/**
 * A template tag made of '|'-separated parts: kind, value, href,
 * title and description.
 */
public class TemplateTag {
	
	private String title;
	
	public static final String IMAGE_KIND = "Image";
	
	private String	tooltip;
	private String	description;
	private String 	kind; 
	private String	href = "";
				
	public static final String ANCHOR_KIND = "Anchor";
	public static final String TEXT_KIND = "Text";
	private String value;
	
	/**
	 * Splits the content into its parts. Returns false if fewer than
	 * two parts are found.
	 */
	public boolean parse(String content) {
		ArgumentTokenizer atk = 
			new ArgumentTokenizer(content, '|', true);
		
		// Kind and value are required; href, title and description are then read by position. For
		// example, "Text|Hello" needs only the first two parts to pass this check.
		if (atk.countTokens() < 2) {
			PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F(""));
			return false;
		}
		
		this.kind = atk.getToken(0);
		this.value = atk.getToken(1);
		this.href = atk.getToken(2);
		this.title = atk.getToken(3);
		this.description = atk.getToken(4);
		
		return true;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getKind() {
		return this.kind;
	}
	public String getDisplayText() {
		String s;
		// The tooltip wins when it is non-blank. The constructor sets it to an empty string, so a
		// new tag falls through to the href.
		if (getTooltip() != null && getTooltip().trim().length() != 0) {
			s = getTooltip();
		} else {
			s = getHref();	
		}
		
		// Falls back to the value when the href is null or blank.
		if (s == null || s.trim().length() == 0) {
			s = getValue();
		}
		
		if (s.toLowerCase().startsWith(unnamed.A.F("")) || s.toLowerCase().startsWith(unnamed.A.F(""))) {
			return s;
		} 
			
		return FileUtils2.formatLink(s, true);
	}
	public String getValue() {
		return this.value;
	}
	public String getEncodedValue() {
		return FileUtils2.encodeValue(this.value);
	}
	@Override
	public String toString() {
		return this.value;
	}
	public String getHref() {
		return this.href;
	}
	/**
	 * Starts with empty strings instead of null. href is set at its declaration, and description
	 * stays null until parse or setDescription runs.
	 */
	public TemplateTag() {
		this.title = "";
		this.tooltip = "";
		this.kind = "";
		this.value = "";
	}
	public String getDescription() {
		return description;
	}
	public void setHref(String s) {
		this.href = s;
	}
	public void setTooltip(String s) {
		this.tooltip = s;
	}
	@Override
	public boolean equals(Object otherString) {
		// Matches any object whose toString equals this tag's value, so a tag is equal to a plain
		// String with the same text.
		return otherString.toString().equals(value);
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setDescription(String s) {
		this.description = s;
	}
	public void setKind(String s) {
		this.kind = s;
	}
	public String getTooltip() {
		return this.tooltip;
	}
	public String getTitle() {
		return this.title;
	}
}
