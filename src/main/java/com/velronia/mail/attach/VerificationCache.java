package com.velronia.mail.attach;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import com.velronia.errors.CodedException;
import com.velronia.auth.SmtpClient;
import com.velronia.license.log.PerfLog;

import unnamed.StringDecoder;

/**
 * Cache used to save verified addresses. The same address is not verified twice once it's known to be good. The cache
 * clears itself when the interval in hours read from a system property has passed.
 */
public class VerificationCache {

	/**
	 * Singleton
	 */
	private static VerificationCache instance = null;

	private Hashtable<String, String> verifiedCache;

	private Set<String> verifiedGroups;

	private long cacheTime = System.currentTimeMillis();

	private long groupCacheTime;

	private String host;
	private int port;
	private int timeout;

	/**
	 * Returns the singleton instance
	 * 
	 * @return VerificationCache
	 */
	public static VerificationCache getInstance() {
		if (instance == null) {
			instance = new VerificationCache();
		}
		return instance;
	}

	public void configure(String newHost, int newPort, int newTimeout) {

		this.host = newHost;
		this.port = newPort;
		this.timeout = newTimeout;
		this.verifiedCache.clear();
		this.verifiedGroups.clear();
		this.cacheTime = System.currentTimeMillis();
		this.groupCacheTime = System.currentTimeMillis();
	}

	/**
	 * Private so nobody can create an instance of it outside this class
	 */
	private VerificationCache() {
		this.groupCacheTime = System.currentTimeMillis();
		this.verifiedCache = new Hashtable<String, String>();
		this.verifiedGroups = new HashSet<String>();
	}

	/**
	 * Verifies a group address. The first time, it goes to the server and caches a good response. The next time, it
	 * goes directly to the cache.
	 * 
	 * @param groupAddress
	 *            - Group address to verify
	 * @param isGateway
	 *            - Passed on to the SMTP client
	 * @return boolean
	 * @throws CodedException
	 *             Thrown by the SMTP client
	 */
	public boolean verifyRecipient(String groupAddress, String userPass, boolean isGateway) throws CodedException {

		if (groupAddress == null) {
			return false;
		}

		long intervalInHours = Long.parseLong(System.getProperty(
				StringDecoder.decode(""), StringDecoder.decode("")));
		if (this.groupCacheTime < System.currentTimeMillis() - (intervalInHours * 3600000)) {
			this.verifiedGroups.clear();
			this.groupCacheTime = System.currentTimeMillis();
		}

		if (this.verifiedGroups.contains(groupAddress.toLowerCase())) {
			return true;
		}

		// SMTP Client to verify group
		SmtpClient client = new SmtpClient();
		List<String> addrList = new ArrayList<String>();
		addrList.add(groupAddress);
		int result[] = client.verifyRecipients(this.host, this.port, addrList, userPass, isGateway);
		boolean ok = (result[0] == 1);

		if (ok) {
			this.verifiedGroups.add(groupAddress.toLowerCase());
		}
		return ok;
	}

	/**
	 * Verifies address by looking at the cache first, and then at the smtp server.
	 * 
	 * @param userName
	 *            - User name to verify
	 * @param userPass
	 *            - Password
	 * @return boolean
	 */
	public boolean verifyAddress(String userName, String userPass) {

		// Get the amount of hours between an expiry of the cache. This is lazy expiry whereby, the first request to come
		// after the interval automatically expires the data.
		long intervalInHours = Long.parseLong(System.getProperty(
				StringDecoder.decode(""), StringDecoder.decode("")));
		if (cacheTime < System.currentTimeMillis() - (intervalInHours * 3600000)) {
			this.verifiedCache.clear();
			this.cacheTime = System.currentTimeMillis();
		}

		if (userName == null || userPass == null) {
			return false;
		}
		userName = userName.toLowerCase();

		// Check cache first
		String pass = verifiedCache.get(userName);
		if (pass != null) {
			return pass.equals(userPass);
		}

		// If not found in the cache, need to verify from the server
		StringBuffer buffer = new StringBuffer();
		int result;
		// Make the request
		result = AddressUtils.checkAddress(this.host, this.port, userName, userPass, this.timeout, buffer);

		// Look at the response
		if (result == 1) {
			verifiedCache.put(userName, userPass);
			return true;
		}

		if (result == 2) {
			return false;
		}
		PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode("") + buffer.toString());
		return false;
	}

}
