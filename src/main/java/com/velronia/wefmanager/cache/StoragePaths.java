/*
 * Maps three kind constants to directory paths, each read from a setting with a default under the
 * data path; getDirectory turns the path into a File, creating it when missing.
 */
package com.velronia.wefmanager.cache;

import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SettingsStore;

import java.io.File;

import text.StringDecoder;

public class StoragePaths {

	private static StoragePaths instance = null;
	public String getDirectoryPath(int which) {
		if ( which == KIND_TERTIARY ) {
			return SettingsStore.getInstance().getPropertyOrDefault(StringDecoder.decode(""), AppConfig.getInstance().getDataPath()+StringDecoder.decode(""));
		} else if ( which == KIND_PRIMARY) {
			return SettingsStore.getInstance().getPropertyOrDefault(StringDecoder.decode(""),AppConfig.getInstance().getDataPath()+StringDecoder.decode(""));
		} else if ( which == KIND_SECONDARY) {		
			return SettingsStore.getInstance().getPropertyOrDefault("",AppConfig.getInstance().getDataPath()+StringDecoder.decode(""));
		} 
		// Any other kind gives an empty path, for which getDirectory returns null.
		return "";
	}
	public static StoragePaths getInstance() {
		if ( instance==null ) instance = new StoragePaths();
		return instance;
	}
	private StoragePaths() {}
	public File getDirectory(int which) {
		String name = getDirectoryPath(which);
		if (name.length()>0) {
			File f = new File(name);
			// Missing directories, parents included, are created before the File is returned.
			if ( ! f.exists() ) f.mkdirs();
			return f;
		} else {
			return null;
		}
	}
	
	/**
	 * These are the values callers pass as which to both lookup methods.
	 */
	public final static int KIND_TERTIARY  = 1;
	public final static int KIND_PRIMARY   = 2;
	public final static int KIND_SECONDARY = 3;
}
