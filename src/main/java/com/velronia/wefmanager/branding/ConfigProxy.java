/*
 * Exposes one lazily created shared instance whose getters each forward to a single
 * ServerInfoCache method, so callers read version, directory, name and enabled values without
 * touching the cache directly. Every call fetches the cache instance again, so each result
 * reflects whatever the cache holds at that moment.
 */
package com.velronia.wefmanager.branding;

import com.velronia.wefmanager.cache.ServerInfoCache;

public class ConfigProxy {
	
	private static ConfigProxy instance = null;

	/**
	 * The instance is created on the first call and the same object is returned on every later
	 * call.
	 */
	public static ConfigProxy getInstance() {
		if ( instance == null ) {
			instance = new ConfigProxy();
		}
		return instance;
	}
	
	private ConfigProxy() { /* Prevents instantiation */ }
	
	//-------------------------------------------------------------------------------------------------//
	
	public String getVersion() {
		return ServerInfoCache.getInstance().getLeadingValue();
	}	
	
	public String getLogDirectory() {
		return ServerInfoCache.getInstance().getBracketedValue();
	}
	
	public String getServerName() {
		return ServerInfoCache.getInstance().getEmbeddedValue();
	}
	
	public String getDataDirectory() {
		return ServerInfoCache.getInstance().getTrailingValue();
	}

	public String getBackupDirectory() {
		return ServerInfoCache.getInstance().readCachedContent();
	}

	public boolean isEnabled() {
		return ServerInfoCache.getInstance().isValid();
	}

}
