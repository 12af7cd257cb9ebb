/*
 * Describes one web application: its name, path, document base, description and encoding.
 */
package com.velronia.server;

public interface AppDescriptor {
	public abstract String getName();
	public abstract String getPath();
	public abstract String getDocBase();
	public abstract String getDescription();
	public abstract String getEncoding();
	
}
