package com.velronia.wefmanager.cache;

import com.velronia.sradef.config.SettingsStore;

/**
 * Reloads the configuration that the server keeps in memory after its settings were written.
 */
public class ConfigCache {

	private static ConfigCache instance;

	public static synchronized ConfigCache getInstance() {
		if (instance == null) {
			instance = new ConfigCache();
		}
		return instance;
	}

	/**
	 * @param refreshRemote also fetch the remote server information again
	 */
	public void reload(boolean refreshRemote) {
		// Local settings are read first; the remote refresh runs only when asked.
		SettingsStore.getInstance().load();
		if (refreshRemote) {
			ServerInfoCache.getInstance().refresh();
		}
	}
}
