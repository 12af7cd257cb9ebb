/*
 * Loads class bytes from a single archive opened at construction. It turns a dotted class name
 * into an entry name and leaves caching, lookup order and class definition to ByteClassLoader.
 */
package com.velronia.k.e.loader;

import com.velronia.util.ZipArchiveLoader;

public class ArchiveClassLoader extends ByteClassLoader {
	private ZipArchiveLoader zipFile;

	protected byte[] findClassBytes(String inClassName) {
		inClassName = toResourceName(inClassName);
		return zipFile.getEntry(inClassName);
	}

	public ArchiveClassLoader(String inPathToZipFileName) {
		zipFile = new ZipArchiveLoader(inPathToZipFileName);
	}

	public ArchiveClassLoader(String inPathToZipFileName, ClassLoader inParent) {
		super(inParent);
		zipFile = new ZipArchiveLoader(inPathToZipFileName);
	}
}
