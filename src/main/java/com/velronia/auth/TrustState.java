package com.velronia.auth;

import java.security.cert.X509Certificate;

/** The certificate chains and auth types seen during a TLS handshake. */
public class TrustState {
	/**
	 * All four fields start as null, and nothing in this class sets them.
	 */
	public X509Certificate[] clientChain;
	public X509Certificate[] serverChain;
	public String clientAuthType;
	public String serverAuthType;
}
