/*
 * Lazily created singleton over ConfigBase, whose file sits in AppConfig's data directory. refresh
 * reloads it, and PathServlet calls refresh before each secure-redirect host lookup.
 */
package com.velronia.sradef.servlet;

import com.velronia.util.ConfigBase;
import com.velronia.sradef.config.AppConfig;

import java.io.File;

import unnamed.StringDecoder;

public class SettingsStore extends ConfigBase
{
	private static SettingsStore instance = null;
	private SettingsStore()
	{
		super(false, false, false);
	}
	
	public static SettingsStore getInstance()
	{
		if(instance == null) instance = new SettingsStore();
		return instance;
	}
	public void refresh() 
	{
		super.reload();
	}
	
	@Override
	protected File getConfigFile() 
	{
		return new File(AppConfig.getInstance().getDataDirectory(), StringDecoder.decode(""));
	}
	
	
}
