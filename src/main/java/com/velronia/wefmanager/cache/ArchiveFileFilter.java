package com.velronia.wefmanager.cache;

import com.velronia.util.PersistentStringSet;
import com.velronia.sradef.config.AppConfig;

import java.io.File;

import unnamed.StringDecoder;

/**
 * Persistent set of file extensions
 */
public class ArchiveFileFilter extends PersistentStringSet {

	private static ArchiveFileFilter instance = null;

	private ArchiveFileFilter() {
		this.load();
	}

	public boolean accepts(File file) {
		if (file == null) {
			return false;
		}

		// Extract the extension
		String fileName = file.getName();
		int p = fileName.lastIndexOf('.');
		if (p == -1) {
			return false;
		}

		boolean blocked = this.contains(fileName.substring(p).toLowerCase());

		if ( System.getProperty("", "").equalsIgnoreCase(StringDecoder.decode(""))) {
			// When this property is set, the result is inverted
			if ( blocked) {
				return false;
			} else {
				return true;
			}
		} else {
			return blocked;
		}
	}

	/**
	 * Populate empty set
	 */
	@Override
	protected void initEmpty() {
		entries.add(StringDecoder.decode(""));
		entries.add(StringDecoder.decode(""));
		entries.add(StringDecoder.decode(""));
		entries.add(StringDecoder.decode(""));
		entries.add(StringDecoder.decode(""));
		entries.add(StringDecoder.decode(""));
		entries.add(StringDecoder.decode(""));

	}

	/**
	 * Get file associated with this persistent set
	 */
	@Override
	public File file() {
		return new File(AppConfig.getInstance().getDataDir(), StringDecoder.decode(""));
	}

	public static ArchiveFileFilter getInstance() {
		if (instance == null) {
			instance = new ArchiveFileFilter();
		}
		return instance;
	}

}
