package com.velronia.auth;

/** Outcome of a STARTTLS attempt: message, status and cause, and the server certificates. */
public class TlsLogInfo {
	public String message;
	public int status;
	public Throwable cause;
	/**
	 * Stays null until setServerCertificates is called.
	 */
	private TrustState serverCertificates;

	public void setServerCertificates(TrustState serverCertificates) {
		this.serverCertificates = serverCertificates;
	}

	public TrustState getServerCertificates() {
		return serverCertificates;
	}
}
