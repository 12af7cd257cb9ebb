/*
 * Wraps the platform's default X509 trust manager. Before delegating, each client or server check
 * stores its certificate chain and auth type into a TrustState, so getTrustState shows what the
 * peer presented even when the check fails. If no default manager can be loaded, both checks throw
 * CertificateException and no issuers are accepted.
 */
package com.velronia.auth;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustCaptureManager implements X509TrustManager {
	private TrustState trustState;
	private final X509TrustManager defaultTrustManager;
	
	public TrustCaptureManager(){
		trustState = new TrustState();
		defaultTrustManager = loadDefaultTrustManager();
	}

	private static X509TrustManager loadDefaultTrustManager(){
		try{
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trust store.
			tmf.init((KeyStore) null);
			// Only the first X509TrustManager found is used; a security error, or none found,
			// yields null.
			for(TrustManager tm : tmf.getTrustManagers()){
				if(tm instanceof X509TrustManager){
					return (X509TrustManager) tm;
				}
			}
		}catch(GeneralSecurityException e){
			// no default trust manager available
		}
		return null;
	}

	private X509TrustManager requireDefaultTrustManager() throws CertificateException {
		if(defaultTrustManager == null){
			throw new CertificateException("No default trust manager available");
		}
		return defaultTrustManager;
	}
	
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		if(trustState != null){
			trustState.clientChain = chain;
			trustState.clientAuthType = authType;
		}
		requireDefaultTrustManager().checkClientTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		if(defaultTrustManager == null){
			// An empty array rather than null keeps callers that iterate the result working.
			return new X509Certificate[0];
		}
		return defaultTrustManager.getAcceptedIssuers();
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		if(trustState != null){
			trustState.serverAuthType = authType;
			trustState.serverChain = chain;
		}
		requireDefaultTrustManager().checkServerTrusted(chain, authType);
	}


	public TrustState getTrustState() {
		return trustState;
	}

}
