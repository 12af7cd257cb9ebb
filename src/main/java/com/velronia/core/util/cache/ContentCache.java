package com.velronia.core.util.cache;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Text content cached on disk, one file per key, in the folder named by the system
 * property {@link #DIR_PROPERTY} (default: a folder under java.io.tmpdir).
 */
public class ContentCache {

	public static final String DIR_PROPERTY = "velronia.content.cache.dir";

	private final File dir;

	public ContentCache() {
		// The property is read once, when the cache is made.
		dir = new File(System.getProperty(DIR_PROPERTY,
				new File(System.getProperty("java.io.tmpdir"), "velronia-content-cache").getPath()));
	}

	/**
	 * Returns the cached text of the key, or the default when nothing is cached under it.
	 */
	public String read(String key, String defaultValue) {
		File f = new File(dir, key);
		// Only a file that lies directly in the folder counts: a key like "a/b" has another parent
		// and gives the default. A folder also gives the default.
		if (!f.getParentFile().equals(dir) || !f.isFile()) {
			return defaultValue;
		}
		try {
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return defaultValue;
		}
	}
}
