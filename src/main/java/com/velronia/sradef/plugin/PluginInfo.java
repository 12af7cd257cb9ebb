/*
 * Holds one Lifecycle handler loaded by PluginLoader, together with its state name as key, its
 * configured priority and the lowercased site folder it came from.
 */
package com.velronia.sradef.plugin;

public class PluginInfo {
	private Lifecycle handler;
	private int priority;
	private String key;
	private String folder;
	public void setHandler(Lifecycle handler) {
		this.handler = handler;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}
	public Lifecycle getHandler() {
		return handler;
	}
	public int getPriority() {
		return priority;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public void setFolder(String folder) {
		this.folder = folder;
	}
	public String getFolder() {
		return folder;
	}
	public String getKey() {
		return key;
	}
}
