/*
 * String constants shared by login handling: a password key, a default port, an alert property
 * name and a download location.
 */
package com.velronia.sradef.config;

public interface LoginDefaults {
	public static final String PASSWORD_KEY = "password";
	public static final String DEFAULT_PORT = "80";
	public static final String SEND_ALERTS_PROPERTY = "send.login.alerts.for.every.attempt";
    public static final String OPENSSL_DOWNLOAD_URL = "http://vendor.example/files/opensslWin32.zip";
    
}
