package com.velronia.sradef.access;

import com.velronia.security.IpAllowList;

/**
 * The allow list of the clients that may still use a blocked port, shared by the server.
 */
public class ClientFilter extends IpAllowList {

	/**
	 * One shared instance, created on the first getInstance() call.
	 */
	private static ClientFilter instance = null;

	public static ClientFilter getInstance() {
		if (instance == null) {
			instance = new ClientFilter();
		}
		return instance;
	}
}
