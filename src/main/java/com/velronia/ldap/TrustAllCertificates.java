/*
 * Implements an X509 trust manager that forwards every check and the accepted-issuer list to the
 * platform's default trust manager, which is looked up once per instance when the field is
 * initialised.
 */
package com.velronia.ldap;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustAllCertificates implements X509TrustManager {
	private final X509TrustManager platformTrustManager = loadPlatformTrustManager();

	private static X509TrustManager loadPlatformTrustManager() {
		try {
			// Initialising with a null KeyStore makes the factory use the default trust store; the
			// first X509TrustManager offered is kept, and a setup error or no such manager throws
			// IllegalStateException, so construction fails.
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers())
				if (tm instanceof X509TrustManager)
					return (X509TrustManager) tm;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalStateException("No X509TrustManager available");
	}

	@Override
	public void checkClientTrusted(X509Certificate[] cert, String authType) throws CertificateException {
		platformTrustManager.checkClientTrusted(cert, authType);
	}
	@Override
	public void checkServerTrusted(X509Certificate[] cert, String authType) throws CertificateException {
		// A chain the platform manager rejects raises its CertificateException unchanged.
		platformTrustManager.checkServerTrusted(cert, authType);
	}
	@Override
	public X509Certificate[] getAcceptedIssuers() {return platformTrustManager.getAcceptedIssuers();}
}
