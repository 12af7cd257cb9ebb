package com.velronia.fileops;

import java.io.File;

import unnamed.StringDecoder;

public class FileLocator {

	private String getAppFolderName(FileLocation loc) {

		if(loc == FileLocation.ALPHA) {
			return StringDecoder.decode("");
		} else if (loc == FileLocation.BETA ) {
			return StringDecoder.decode("");
		} else if (loc == FileLocation.GAMMA ) {
			return StringDecoder.decode("");
		} else if (loc == FileLocation.DELTA ) {
			return StringDecoder.decode("");
		} else if (loc == FileLocation.EPSILON ) {
			return StringDecoder.decode("");
		}

		return StringDecoder.decode("");
	}

	private String getFallbackFolderName(FileLocation loc) {

		if(loc == FileLocation.ALPHA) {
			return StringDecoder.decode("");
		} else if (loc == FileLocation.BETA ) {
			return StringDecoder.decode("");
		} else if (loc == FileLocation.GAMMA ) {
			return StringDecoder.decode("");
		} else if (loc == FileLocation.DELTA ) {
			return StringDecoder.decode("");
		} else if (loc == FileLocation.EPSILON ) {
			return StringDecoder.decode("");
		}

		return StringDecoder.decode("");
	}

	/**
	 * Returns a file that exists where the {@link FileLocation} points to. If no file exists then
	 * it returns the directory named by a system property. 
	 * 
	 * @param loc
	 * @return
	 */
	public File locateOrDefault(FileLocation loc) {
		File location = locate(loc);
		if(location != null && location.exists()) {
			return location;
		}
		return new File(System.getProperty(StringDecoder.decode("")));
	}

	/**
	 * Locates a folder under the base directory. If it does not exist, then it tries the fall back
	 * folder name. If the fall back does not exist, then null is returned. 
	 * 
	 * @param loc
	 * @return
	 */
	public File locate(FileLocation loc) {
		final String userHome = System.getProperty(StringDecoder.decode(""));

		if(loc == FileLocation.BASE) {
			File userDir = new File(userHome);
			return userDir.exists() ? userDir : null;
		}

		File primaryPath = new File(userHome, getAppFolderName(loc));
		if(primaryPath.exists()) {
			return primaryPath;
		}

		File fallbackPath = new File(userHome, getFallbackFolderName(loc));
		if(fallbackPath.exists()) {
			return fallbackPath;
		}

		return null;
	}
}
