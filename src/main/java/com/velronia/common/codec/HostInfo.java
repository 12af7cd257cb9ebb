package com.velronia.common.codec;

import com.velronia.errors.CodedException;
import com.velronia.util.NetworkUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * This server's addresses: its primary IPv4 address, and the address its host name resolves to.
 */
public class HostInfo {

	private final String ip;
	private final String defaultIp;

	private HostInfo(String ip, String defaultIp) {
		this.ip = ip;
		this.defaultIp = defaultIp;
	}

	/**
	 * @throws CodedException when the host name does not resolve
	 */
	public static HostInfo getInstance() throws CodedException {
		String primary = NetworkUtils.getPrimaryAddress();
		String local;
		try {
			local = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			// Fails even when a primary address is known.
			throw new CodedException(e.getMessage(), 1, e);
		}
		// A missing or empty primary address falls back to the host name's address, so getIp and
		// getDefaultIp may be equal.
		return new HostInfo(primary == null || primary.length() == 0 ? local : primary, local);
	}

	public String getIp() {
		return ip;
	}

	public String getDefaultIp() {
		return defaultIp;
	}
}
