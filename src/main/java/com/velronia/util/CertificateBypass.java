package com.velronia.util;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Lets the desktop client talk HTTPS to a server with a self-signed certificate: the connections of this JVM
 * accept any certificate and host name.
 */
public class CertificateBypass
{
	/**
	 * Installs the accepting trust manager and host name check as the defaults of HTTPS connections.
	 * @param trusted the one host to accept, or null for all
	 */
	public void disableCertificateChecks(final String trusted) throws GeneralSecurityException
	{
		// Accepts every certificate chain, whatever the trusted host.
		TrustManager[] all = new TrustManager[] { new X509TrustManager()
		{
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
			public void checkClientTrusted(X509Certificate[] certs, String authType) { }
			public void checkServerTrusted(X509Certificate[] certs, String authType) { }
		} };
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, all, new java.security.SecureRandom());
		// Only the JVM-wide defaults change: connections made afterwards use them, ones already
		// made keep their own.
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier()
		{
			// Host names are compared ignoring case; trusted limits only this check.
			public boolean verify(String host, javax.net.ssl.SSLSession session) { return trusted == null || trusted.equalsIgnoreCase(host); }
		});
	}
}
