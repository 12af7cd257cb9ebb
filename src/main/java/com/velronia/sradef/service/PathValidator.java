package com.velronia.sradef.service;

import java.io.File;

/**
 * Checks the paths of server files that a page asks to read or write: they must be
 * relative and stay inside the folder they are resolved against.
 */
public class PathValidator {

	private static final PathValidator instance = new PathValidator();

	public static PathValidator getInstance() {
		return instance;
	}

	public boolean isValid(String path) {
		if (path == null || path.trim().isEmpty() || path.indexOf('\0') >= 0) {
			return false;
		}
		// Both separators are checked, so a path starting with "\" is refused on any platform.
		if (new File(path).isAbsolute() || path.startsWith("/") || path.startsWith("\\")) {
			return false;
		}
		// Any ".." segment is refused, even in "a/../b", which stays inside.
		for (String part : path.split("[/\\\\]")) {
			if (part.equals("..")) {
				return false;
			}
		}
		return true;
	}
}
