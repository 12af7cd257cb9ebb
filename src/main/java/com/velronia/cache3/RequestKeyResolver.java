/*
 * Supplies the cache prefix, key, paths and user id, and derives a key from a servlet request.
 */
package com.velronia.cache3;

import javax.servlet.http.HttpServletRequest;

public interface RequestKeyResolver {
	
	public String getCachePrefix();

	public String getCacheKey();

	public String resolveKey (HttpServletRequest hsr);

	public String getRealPath();
	public String getBasePath();

	public String getUserId();
}
