/*
 * Reads and writes seven string settings kept under the "monitoring." prefix in SettingsStore. The
 * field initializers load each value when an instance is created, and a missing key reads as "".
 * Setters change only this in-memory copy. save() puts all seven keys back and then asks the store
 * to persist them.
 */
package com.velronia.sradef.config;

import com.velronia.errors.ServiceException;
import com.velronia.license.log.PerfLog;

/**
 * This server's registration with the remote monitoring service, kept in the settings store.
 * Each instance reads the current settings; save() stores what was set.
 */
public class RegistrationInfo {

	private static final String PREFIX = "monitoring.";

	/**
	 * The store is read once, at construction, so later changes to the store are not seen by an
	 * existing instance.
	 */
	private String host = get("host");
	private String accountKey = get("account");
	private String serverName = get("serverName");
	private String port = get("port");
	private String registeredAt = get("registeredAt");
	private String registrationEnabled = get("enabled");
	private String noticeDisabled = get("noticeDisabled");

	private static String get(String name) {
		return SettingsStore.getInstance().getValue(PREFIX + name, "");
	}

	public String getHost() {
		return host;
	}

	public String getAccountKey() {
		return accountKey;
	}

	/** The address the server was registered under (the admin's e-mail address). */
	public String getLabel() {
		return serverName;
	}

	/** A test registration: one that sends no notices. */
	public boolean isTest() {
		// Boolean.parseBoolean is true only for "true" in any case, so "" or any other text gives
		// false.
		return Boolean.parseBoolean(noticeDisabled);
	}

	public boolean isRegistered() {
		// Both conditions are needed: enabled "true" with account "" gives false, and so does
		// account "k1" with enabled "".
		return Boolean.parseBoolean(registrationEnabled) && accountKey.length() > 0;
	}

	public void setHost(String host) {
		// These setters map null to "", so values set through them never break the length() check
		// in isRegistered.
		this.host = host == null ? "" : host;
	}

	public void setAccountKey(String accountKey) {
		this.accountKey = accountKey == null ? "" : accountKey;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName == null ? "" : serverName;
	}

	public void setPort(int port) {
		// Numbers are kept as decimal text, so setPort(8080) stores "8080" and setRegisteredAt
		// stores the millisecond count the same way.
		this.port = Integer.toString(port);
	}

	public void setRegisteredAt(long millis) {
		this.registeredAt = Long.toString(millis);
	}

	public void setRegistrationEnabled(boolean enabled) {
		this.registrationEnabled = Boolean.toString(enabled);
	}

	public void setNoticeDisabled(boolean disabled) {
		this.noticeDisabled = Boolean.toString(disabled);
	}

	public boolean save() {
		SettingsStore s = SettingsStore.getInstance();
		// Every key is stored with the string type, narrowed to short for put().
		short t = (short) SettingsStore.TYPE_STRING;
		try {
			s.put(PREFIX + "host", host, t);
			s.put(PREFIX + "account", accountKey, t);
			s.put(PREFIX + "serverName", serverName, t);
			s.put(PREFIX + "port", port, t);
			s.put(PREFIX + "registeredAt", registeredAt, t);
			s.put(PREFIX + "enabled", registrationEnabled, t);
			s.put(PREFIX + "noticeDisabled", noticeDisabled, t);
		} catch (ServiceException e) {
			// The first ServiceException stops the remaining puts and skips the store's save(), so
			// it returns false. Keys put before the failure may already have changed in the store.
			PerfLog.log3(PerfLog.ERROR, this, e.getMessage());
			return false;
		}
		return s.save();
	}
}
