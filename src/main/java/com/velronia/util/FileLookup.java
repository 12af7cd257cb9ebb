package com.velronia.util;

import java.io.File;

/**
 * Looks a path up on the file system.
 */
public class FileLookup {

	public LookupResult lookup(File path) {
		// A null path counts as not found rather than throwing.
		return path != null && path.exists() ? LookupResult.FOUND : LookupResult.NOT_FOUND;
	}
}
