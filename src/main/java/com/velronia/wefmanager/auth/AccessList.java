/*
 * Holds a lazily created singleton configuration whose entries are host patterns. isListed tells
 * whether a client address matches any of those entries. The list is read from a file in the
 * application data directory.
 */
package com.velronia.wefmanager.auth;

import static unnamed.StringCodec.decode;

import com.velronia.util.ConfigBase;
import com.velronia.cache2.PatternMatcher;
import com.velronia.sradef.config.AppConfig;

import java.io.File;
import java.util.List;

public class AccessList extends ConfigBase {

	private static AccessList instance = null;

	@Override
	protected String getConfigName() {
		return decode("");
	}

	@Override
	protected File getConfigFile(){
		return new File(AppConfig.getInstance().getDataDir(), decode(""));
	}

	/**
	 * A missing file means no remote address is listed. Otherwise load() runs on every call before
	 * the entries are read, and the first PatternMatcher.matchesHost hit returns true.
	 */
	public boolean isListed(String ip) {
		if (getConfigFile().exists() == false) return false;
		load();
		List<String> entries = readEntries(false);
		for (String entry : entries) {
			if (PatternMatcher.matchesHost(ip, entry)){
				return true;
			}
		}
		return false;
	}

	public static AccessList getInstance() {
		if (instance == null) {
			instance = new AccessList();
		}
		return instance;
	}

	/**
	 * The constructor is private, so getInstance() is the only way to get the shared list.
	 */
	private AccessList() {
		super(false, false, false);
	}
}
