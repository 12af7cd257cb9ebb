package com.velronia.letsencrypt;

/**
 * The information required to configure the Let's Encrypt client.
 * <p>
 * Note that this class only defines the function and does not provide any associated logic.
 */
public interface CertInfo {

	/**
	 * @return the fully qualified domain name associated with this certificate.
	 */
	public String getDomainName();

	/**
	 * @return the contact email address associated with this certificate.
	 */
	public String getContactEmail();

	/**
	 * @return the path of the key.
	 */
	public String getKeyPath();

	/**
	 * @return the web root path.
	 */
	public String getWebRootPath();

	/**
	 * @return the challenge type employed.
	 */
	public String getChallengeType();
}
