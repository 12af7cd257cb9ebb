package com.velronia.sradef.access;

import com.velronia.security.IpAllowList;
import com.velronia.sradef.config.SettingsStore;

/**
 * The clients that may still use a blocked port: the allow list kept in the settings
 * under {@link #SETTING}, separated as IpAllowList separates its entries.
 */
public class ClientFilter extends IpAllowList {

	public static final String SETTING = "blocked.port.allowed.clients";

	private static ClientFilter instance;

	public static synchronized ClientFilter getInstance() {
		if (instance == null) {
			instance = new ClientFilter();
			instance.parseEntries(SettingsStore.getInstance().getString(SETTING));
		}
		return instance;
	}

	/** A client is allowed only when the list names it (or it is this machine). */
	@Override
	public boolean isAllowed(String remoteIP) {
		return !getEntries().isEmpty() && super.isAllowed(remoteIP);
	}
}
