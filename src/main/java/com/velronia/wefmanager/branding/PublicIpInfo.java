/*
 * Captures, at construction, the address reported by HostInfo and the publicIPForUrl setting,
 * which defaults to HostInfo's default address. hasChangedIp compares the two. If either lookup
 * throws CodedException, both are set to empty and no change is reported.
 */
package com.velronia.wefmanager.branding;

import com.velronia.common.codec.HostInfo;
import com.velronia.errors.CodedException;
import com.velronia.sradef.config.SettingsStore;

/**
 * Stores public IP information of this server
 *
 */
public class PublicIpInfo {

	private String ip;
	private String configuredIp;

	public String getIp() {
		return this.ip;
	}

	/**
	 * Returns true if the dynamic IP address has changed
	 */
	public boolean hasChangedIp() {
		// A null or empty detected address always counts as unchanged.
		if (ip == null || ip.isEmpty()) {
			return false;
		}

		if (configuredIp.equals(ip)) {
			return false;
		}

		return true;
	}

	public String getConfiguredIp() {
		return this.configuredIp;
	}

	public PublicIpInfo() {
		try {
			HostInfo hostInfo = HostInfo.getInstance();
			ip = hostInfo.getIp();
			configuredIp = SettingsStore.getInstance().getProperty("publicIPForUrl", hostInfo.getDefaultIp());
		} catch (CodedException e) {
			ip = "";
			configuredIp = "";
		}
	}
}
