package com.velronia.util;

import java.io.File;

import unnamed.StringDecoder;

/**
 * Holds a set of file names that isListed checks by exact match. The config file's location comes
 * from a system property, and onLoaded then adds eighteen fixed names to the loaded entries. The
 * instance is created lazily by getInstance, and every caller then shares it.
 */
public class FileRegistry extends ConfigBase {

	/**
	 * Created on the first getInstance call and reused for the rest of the process.
	 */
	private static FileRegistry instance = null;

	private FileRegistry() {
		super(false, false, false);
	}

	public boolean isListed(String fileName) {
		if (entries.contains(fileName)) {
			return true;
		}
		return false;
	}

	@Override
	protected File getConfigFile() {
		// With the property unset, the parent is the empty string, so java.io.File resolves the
		// name against a system-dependent default directory.
		String baseDir = System.getProperty(StringDecoder.decode(""), "");
		return new File(baseDir, StringDecoder.decode(""));
	}

	@Override
	public void onLoaded() {
		// These names are added to whatever the config file supplied.
		entries.add(StringDecoder.decode(""));
		entries.add(StringDecoder.decode(""));
		entries.add(StringDecoder.decode(""));
		entries.add(StringDecoder.decode(""));
		entries.add(StringDecoder.decode(""));
		entries.add(StringDecoder.decode(""));
		entries.add(StringDecoder.decode(""));
		entries.add(StringDecoder.decode(""));
		entries.add(StringDecoder.decode(""));
		entries.add(StringDecoder.decode(""));
		entries.add(StringDecoder.decode(""));
		entries.add(StringDecoder.decode(""));
		entries.add(StringDecoder.decode(""));
		entries.add(StringDecoder.decode(""));
		entries.add(StringDecoder.decode(""));
		entries.add(StringDecoder.decode(""));
		entries.add(StringDecoder.decode(""));
		entries.add(StringDecoder.decode(""));
	}

	public static FileRegistry getInstance() {
		if (instance == null) {
			instance = new FileRegistry();
		}
		return instance;
	}
}
