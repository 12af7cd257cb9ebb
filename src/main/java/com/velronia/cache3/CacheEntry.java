/*
 * Describes a cached item's size, path, etag and content type, along with its validity, touch and
 * store operations.
 */
package com.velronia.cache3;

public interface CacheEntry {

	
	public boolean isCompressed();
	public String getEtag();
	String getName2() ;

	public int getSize();
	public String getPath();
	void touch();


	public boolean isValid();

	void invalidate();


	public void store();
	public String getContentType();
}
