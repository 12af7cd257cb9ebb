package com.velronia.core.letsencrypt;

/**
 * The certificate authority's environment a certificate is ordered from.
 */
public enum CertEnvironment {
	/**
	 * An order goes to one of these two environments.
	 */
	STAGING, PRODUCTION
}
