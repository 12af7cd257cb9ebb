package com.velronia.wefmanager.cache;

/**
 * The state of the locally stored licence: whether a licence file was found, and the status
 * LicenseChecker gives it.
 */
public class LicenseCheck {

	private final boolean loaded;
	private final int state;

	public LicenseCheck() {
		LicenseChecker checker = new LicenseChecker();
		loaded = checker.hasLicenseFile();
		// Without a licence file the state is 0 and the checker is not asked; the state is read
		// only once.
		state = loaded ? checker.checkStatus(false) : 0;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public int getState() {
		return state;
	}
}
