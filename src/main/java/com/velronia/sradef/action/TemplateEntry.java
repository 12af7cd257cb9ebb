/*
 * Holds one name-value pair, trimmed on construction so both must be non-null; format joins them
 * with decoded separators.
 */
package com.velronia.sradef.action;

import unnamed.StringDecoder;

class TemplateEntry {
	
	final TemplateLoader loader;
	String name;
	String value;
	
	TemplateEntry ( TemplateLoader loader, String name, String value ) {
		
		this.loader = loader;
		this.name = name.trim();
		this.value = value.trim();
		
	}
	
	String format () {
		
		return name + StringDecoder.decode("") + value + StringDecoder.decode("");
	}
}
