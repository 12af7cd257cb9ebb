/*
 * Lazily created singleton holding one File that defaults to a name under the relative config
 * directory. setConfigFile replaces it, and later getConfigFile and configFileExists calls see the
 * new value.
 */
package com.velronia.sradef.resource;

import java.io.File;

import unnamed.StringDecoder;

/**
 * Holds the location of a file in the config directory.
 */
public class ConfigFile {

	private File configFile = new File("config", StringDecoder.decode(""));
	private static ConfigFile instance = null;

	public File getConfigFile() {
		return configFile;
	}

	/**
	 * Singleton
	 */
	private ConfigFile() {
	}

	public static ConfigFile getInstance() {
		if (instance == null) {
			instance = new ConfigFile();
		}

		return instance;
	}

	public boolean configFileExists() {
		return configFile.exists();
	}
	
	public void setConfigFile(File file){
		this.configFile = file;
	}
}
