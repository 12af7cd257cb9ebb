/*
 * Stand-in for the licence details kept by the maker's licence service, which is not part of
 * this source. Like any licence-server stand-in it always refuses: no licence id is ever given.
 */
package com.velronia.core.support;

import com.velronia.errors.CodedException;

public class LicenseInfo {

	private static final LicenseInfo instance = new LicenseInfo();

	public static LicenseInfo getInstance() {
		return instance;
	}

	public String getLicenseId() throws CodedException {
		throw new CodedException("No licence id: the licence service is not available");
	}
}
