/*
 * Decides for each file whether to accept it, with a flag that marks purge checks.
 */
package com.velronia.cache3;

import java.io.File;

public interface CacheFilter {
	public boolean accept (File f, long filter1, long filter2, int filter3, boolean forPurge);
}
