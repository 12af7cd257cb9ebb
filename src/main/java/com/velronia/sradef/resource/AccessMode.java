package com.velronia.sradef.resource;

/** The kind of access asked of a folder entry (CacheFolder.hasPermission). */
public enum AccessMode
{
	/**
	 * Declaration order sets ordinal() and compareTo; an insertion shifts later constants.
	 */
	READ, WRITE, DELETE, RENAME, EXECUTE, SHARE, DOWNLOAD
}
