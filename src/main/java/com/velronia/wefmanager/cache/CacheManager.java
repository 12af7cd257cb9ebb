package com.velronia.wefmanager.cache;

import com.velronia.sradef.config.AppConfig;

import java.io.File;

/**
 * Where the server keeps its stored files, and since when it runs; ReportMailer sends these
 * in its product-info mail.
 */
public class CacheManager {

	private static CacheManager instance;

	/**
	 * Set when the instance is made on the first getInstance call.
	 */
	private final long startTime = System.currentTimeMillis();

	public static synchronized CacheManager getInstance() {
		if (instance == null) {
			instance = new CacheManager();
		}
		return instance;
	}

	public File getRootFolder() {
		return new File(AppConfig.getInstance().getHomeDir());
	}

	public long getLastRunTime() {
		return startTime;
	}

	/** @return the free and total space of the root folder */
	public String getStatus() {
		File root = getRootFolder();
		// In bytes, usable space first, for example "1000/4000".
		return root.getUsableSpace() + "/" + root.getTotalSpace();
	}
}
