/*
 * Keeps one lazily created shared instance that resolves a data directory once and caches the
 * File, so later calls return the same object. A directory passed to setDirectory wins. Otherwise
 * getDirectory tries a directory system property, then three candidates under a base path taken
 * from another property, and finally a fallback property path.
 */
package com.velronia.wefmanager.gui;

import java.io.File;

/**
 * Resolves and caches the application's data directory.
 */
public class DataDirectory {


	private static DataDirectory instance = null;

	private File  directory = null;

	private DataDirectory(){
		
	};

	
	public static DataDirectory getInstance(){
		if (instance == null){
			instance = new DataDirectory();
		}
		return instance;
	}
	
	public void setDirectory(File dir){
		// A null argument is ignored, so any directory already cached is kept.
		if (dir == null) return; // ignore
		directory = dir;
	}
	
	public File getDirectory(){
		// Once any branch below assigns the field, later calls skip the lookup, even if that path
		// stops existing.
		if (directory != null){
			return directory;
		}
		
		String dataDirectoryPath = System.getProperty(unnamed.A.F(""), "");
		String dirName = System.getProperty(unnamed.A.F(""), "");
		// An unset property yields the default "", which skips straight to the candidates.
		if (dirName != null && dirName.length() > 0){
			directory = new File(dirName);
			return directory;
		}

		/**
		 * Otherwise use the first candidate below the base path that exists
		 */
		File subDirectory = new File(dataDirectoryPath, unnamed.A.F(""));
		// The candidates are tried in order, and the first existing one is cached.
		if (subDirectory.exists()){
			directory = subDirectory;
			return subDirectory;
		}
		
		File baseDirectory = new File(dataDirectoryPath, "");
		if (baseDirectory.exists()){
			directory = baseDirectory;
			return baseDirectory;
		}
		
		File altDirectory = new File(dataDirectoryPath, unnamed.A.F(""));
		if (altDirectory.exists()){
			directory = altDirectory;
			return altDirectory;
		}
		
		String fallbackPath = System.getProperty(unnamed.A.F(""), "");
		// The fallback is cached without checking that it exists.
		directory = new File(fallbackPath);
		
		return directory;
	}
	
	
}
