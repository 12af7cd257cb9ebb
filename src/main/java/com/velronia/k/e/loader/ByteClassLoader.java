/*
 * Defines classes from bytes that a subclass supplies. loadClass tries its cache first, then the
 * system loader, then findClassBytes, and defines, optionally resolves and caches what it finds.
 * Debug tracing prints to standard output only when debug is set.
 */
package com.velronia.k.e.loader;

import java.util.Hashtable;

public abstract class ByteClassLoader extends ClassLoader {
	private Hashtable<String, Class<?>> classCache = new Hashtable<String, Class<?>>();
	protected boolean debug = false;

	/**
	 * A separator of zero, the default for an unset char field, means '/', so "a.b.C" becomes
	 * "a/b/C" plus a fixed suffix.
	 */
	protected String toResourceName(String clName) {
		if (packageSeparator == 0)
			return clName.replace('.', '/') + unnamed.A.F("");
		return clName.replace('.', packageSeparator) + unnamed.A.F(""); 
	}

	protected void debugLog(String inLine) {
		if (debug)
			printLine(inLine); 
	}

	protected abstract byte[] findClassBytes(String inClassName);

	public Class<?> loadClass(String inClassName) throws ClassNotFoundException {
		return loadClass(inClassName, true);
	}

	/**
	 * Synchronized so the cache check, defineClass and cache put run under one lock, and two
	 * threads cannot both define the same name.
	 */
	public synchronized Class<?> loadClass(String inClassName, boolean inResolve)
			throws ClassNotFoundException {
		debugLog(unnamed.A.F("")
				+ inClassName + unnamed.A.F("") + inResolve + unnamed.A.F(""));

		Class<?> inResolveClass = classCache.get(inClassName);
		if (inResolveClass != null) {
			debugLog(unnamed.A.F(""));
			return inResolveClass;
		}
		// A system class returns here, before the cache put, so it never enters classCache and is
		// looked up again on each call.
		try {
			// Assume its a system class...
			inResolveClass = super.findSystemClass(inClassName);
			debugLog(unnamed.A.F(""));
			return inResolveClass;
		} catch (ClassNotFoundException ex) {
		}

		debugLog(unnamed.A.F(""));
		byte[] b = findClassBytes(inClassName);
		if (b == null)
			throw new ClassNotFoundException();

		// Define class from .class file data
		inResolveClass = defineClass(inClassName, b, 0, b.length);
		if (inResolveClass == null)
			throw new ClassFormatError();

		if (inResolve)
			resolveClass(inResolveClass);

		classCache.put(inClassName, inResolveClass);
		debugLog(unnamed.A.F(""));
		return inResolveClass;
	}

	public ByteClassLoader() {
	}

	public ByteClassLoader(ClassLoader inParent) {
		super(inParent);
	}

	private char packageSeparator;

	public void setPackageSeparator(char c) {
		packageSeparator = c;
	}

	protected static void printLine(String inLine) {
		System.out.println(inLine);
	}
}
