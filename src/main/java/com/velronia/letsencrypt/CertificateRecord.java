package com.velronia.letsencrypt;

import java.net.URL;

/**
 * Represents a certificate record held by Let's Encrypt.
 */
public class CertificateRecord {

	private long regDate, expDate;
	private String hostName, certFilePath, contactEmail;
	private URL serverUrl;

	public void setServerUrl(URL serverUrl) {
		this.serverUrl = serverUrl;
	}

	public void setRegDate(long regDate) {
		this.regDate = regDate;
	}

	public String getHostName() {
		return hostName;
	}

	public String getContactEmail() {
		return contactEmail;
	}

	public void setExpDate(long expDate) {
		this.expDate = expDate;
	}

	public CertificateRecord(String hostName, String contactEmail, String certFilePath) {
		this.hostName = hostName;
		this.contactEmail = contactEmail;
		this.certFilePath = certFilePath;
	}

	/**
	 * @return the date the certificate was first issued.
	 */
	public long getRegDate() {
		return regDate;
	}

	/**
	 * @return the absolute file path and name of the file containing the Certificate.
	 */
	public String getCertFilePath() {
		return certFilePath;
	}

	/**
	 * @return the Server URL.
	 */
	public URL getServerUrl() {
		return serverUrl;
	}

	/**
	 * @return the date this certificate expires.
	 */
	public long getExpDate() {
		return expDate;
	}
}
