/*
 * Lazily created singleton that shares one settable path string; getPath returns null until
 * setPath has been called.
 */
package com.velronia.sradef.build;

public class PathHolder {
	private String path;
	private static PathHolder instance = null;

	private PathHolder() {
		// 1. Do nothing
	}

	public static PathHolder getInstance() {
		if (instance == null) {
			instance = new PathHolder();
		}
		return instance;
	}

	public void setPath(String value) {
		this.path = value;
	}

	public String getPath() {
		return this.path;
	}
}
