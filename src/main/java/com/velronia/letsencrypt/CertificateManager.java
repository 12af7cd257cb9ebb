package com.velronia.letsencrypt;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.Properties;

/**
 * Defines the operations for obtaining and renewing a Let's Encrypt certificate.
 */
public interface CertificateManager {

	/**
	 * Configures this manager from the given {@code CertInfo}.
	 *
	 * @param certInfo the {@code CertInfo} containing the configuration information.
	 * @throws LetsEncryptException in case of a configuration error.
	 */
	public void configure(CertInfo certInfo) throws LetsEncryptException;

	/**
	 * @return the certificate properties.
	 */
	public Properties getProperties();

	/** Stores the certificate properties. */
	public void saveProperties() throws LetsEncryptException;

	/**
	 * @return the certificate record.
	 * @throws LetsEncryptException in case of an error.
	 */
	CertificateRecord getCertificateRecord() throws LetsEncryptException;

	/**
	 * Obtains a certificate from the Let's Encrypt CA based on the passed in
	 * parameters.
	 *
	 * @return the certificate file.
	 * @throws LetsEncryptException
	 *                                          if the process experienced
	 *                                          an error.
	 */
	public File requestCertificate(String domainName, String password, String CertificateSigningRequest) throws LetsEncryptException;

	/**
	 * Renews the certificate.
	 * 
	 * @throws LetsEncryptException in case of an error during certificate renewal.
	 */
	public void renew() throws LetsEncryptException;

	/**
	 * @return the server URI.
	 * @throws LetsEncryptException
	 *                                          in case of an error.
	 */
	public URI getServerUri() throws LetsEncryptException;

	/**
	 * Returns the certificate properties, optionally reloading them first.
	 */
	Properties loadProperties(boolean reload);

	CertificateRecord getCertificateInfo() throws LetsEncryptException;

	List<NameValue> getChallenges() throws LetsEncryptException;
}
