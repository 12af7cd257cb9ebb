/*
 * Shared key names for the ports, the SSL certificate settings and the admin email, so code that
 * stores settings and code that reads them use the same spelling.
 */
package com.velronia.sradef.config;

public interface ConfigKeys {
	
	public static final String HTTP_PORT = "httpPort";
	public static final String HTTP_PORT_SSL= "httpPortSSL";
	public static final String SSL_CERT_KEYSTORE_TYPE = "SslCertKeystoreType";
	public static final String SSL_CERT_FILE_NAME = "SslCertificateFileName";
	public static final String SSL_CERT_PASSWORD = "SslCertificatePassword";
	public static final String HTTP_PORT2 = "httpPort2";
	public static final String ADMIN_EMAIL = "adminEmail";
	

	public static final String EMPTY_KEY = "";
	public static final String EMPTY_VALUE = "";
}
