/*
 * Pairs a loaded Plugin with the name and priority that CustomMappingRegistry read from its
 * configuration element.
 */
package com.velronia.sradef.plugin;

import com.velronia.sradef.config.AppConfig;

import unnamed.StringDecoder;

public class MappingEntry {
	private Plugin handler;
	private String className;
	private int priority;
	public void setPriority(int priority) {
		this.priority = priority;
	}
	public void setHandler(Plugin handler) {
		this.handler = handler;
	}
	public int getPriority() {
		return priority;
	}
	public String getKey() {
		// Joins fixed text pieces with the base URL, class name, module name and version. The
		// handler must be set before this is called, because the handler's methods are invoked
		// here.
		return StringDecoder.decode("")+AppConfig.getInstance().getBaseUrl()+StringDecoder.decode("")+className+StringDecoder.decode("")
			+handler.getModuleName()+StringDecoder.decode("")+handler.getVersion()+StringDecoder.decode("");
	}
	public String getClassName() {
		return className;
	}
	public void setClassName(String className) {
		this.className = className;
	}
	public Plugin getHandler() {
		return handler;
	}
}
