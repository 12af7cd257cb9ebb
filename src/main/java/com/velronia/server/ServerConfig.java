/*
 * Settings an EmbeddedServer is built from: enablement, timeout, port, optional filter,
 * applications, base directory and default web.xml.
 */
package com.velronia.server;

import java.util.List;

import javax.servlet.Filter;

public interface ServerConfig{
	public boolean isEnabled();
	public int getTimeout();
	public int getPort();
	public Filter getFilter();
	public List<AppDescriptor> getAppDescriptors();
	public String getBaseDir();
	
	public String getDefaultWebXml();
}
