/*
 * Keeps the admin accounts from an XML file in the config directory in memory and checks logins
 * against them. A single shared instance is created lazily, and its constructor parses the file
 * once; reload clears the list and parses it again. addOrUpdateAdmin and removeAdmin change only
 * the in-memory list until saveConfig rebuilds the whole file from it, while setPassword saves
 * right away. checkLogin combines a case-insensitive name lookup, an exact password match and an
 * IpAllowList built from the account's stored IP string.
 */
package com.velronia.security;

import com.velronia.auth.twofactor.VerificationEntry;
import com.velronia.errors.ServiceException;
import com.velronia.license.log.PerfLog;
import com.velronia.lookup.XmlReader;
import com.velronia.auth.twofactor.HandlerRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class AdminManager extends XmlReader
{
	/**
	 * Serves as the fallback for missing attributes and as the name argument to getChildText and
	 * addChildText, so the password is read and written under the same key.
	 */
	private static final String DEFAULT_EMPTY = "";
	
	/**
	 * Accounts in file order, followed by any added since. Every lookup is a linear,
	 * case-insensitive scan by name.
	 */
	private List<TokenEntry> admins = new ArrayList<TokenEntry>();
	private static final String TAG_ADMINS = "admins";
	private static final String TAG_ADMIN = "admin";
	private static final String ATTR_UID = "uid";
	private static final String ATTR_ROLE = "role";
	private static final String XML_ATTR_LEVEL = "level";
	private static final String ATTR_ALLOWED_IPS = "allowedIPs";
	/**
	 * Static, so every load and save uses it; setConfigFile replaces it for later calls.
	 */
	private static File configFile = new File("config", StringDecoder.decode(""));
	private static AdminManager instance = null;
	private static final String TAG_ADMIN_NODE = "admin";
	/**
	 * Root element that saveConfig writes above the admins element.
	 */
	private static final String TAG_ADMIN_LOGINS = "adminLogins";

	private AdminManager()
	{
		// A missing file leaves the list empty rather than failing construction.
		this.loadConfig();
	}

	public static AdminManager getInstance()
	{
		// Later calls return the same object, so a file set through setConfigFile is read only
		// after reload.
		if (instance == null) {
			instance = new AdminManager();
		}
		return instance;
	}

	public void reload()
	{
		// Clearing is needed because loadConfig appends; without it every account would appear
		// twice after a reload.
		admins.clear();
		loadConfig();
	}

	/**
	 * Result codes: -1 for an unknown name, -2 for a wrong password, -3 for a disallowed IP;
	 * otherwise the account's role and level. For example, a correct password from a non-matching
	 * remote address gives (login, -3, 0).
	 */
	public Credential checkLogin(String login, String password, String expectedClientIp)
	{
		TokenEntry entry = findAdmin(login);
		if (entry == null) {
			return new Credential(login, -1, 0);
		} else if (entry.key.equals(password) == false) {
			return new Credential(login, -2, 0);
		} else {
			if (expectedClientIp == null) {
				//Client IP is not available
				return new Credential(login, entry.priority, entry.version);
			} else {
				//perform IP verification
				IpAllowList allowList = new IpAllowList();
				// parseEntries returns false for a null or empty stored string, so an account
				// without allowedIPs is accepted from any address.
				boolean parsed = allowList.parseEntries(entry.encodedValues);
				if (parsed == false) {
					return new Credential(login, entry.priority, entry.version);
				} else {
					// isAllowed also admits local addresses, and it matches the remaining
					// addresses against each stored pattern with PatternMatcher.matchesHost.
					if (allowList.isAllowed(expectedClientIp)) {
						return new Credential(login, entry.priority, entry.version);
					} else {
						return new Credential(login, -3, 0);
					}
				}
			}
		}
	}

	private TokenEntry findAdmin(String login)
	{
		if (login == null) {
			return null;
		}

		for (Iterator<TokenEntry> i = admins.iterator(); i.hasNext(); ) {
			TokenEntry entry = i.next();
			// Returns the first case-insensitive match, so "ADMIN" finds an entry stored as
			// "admin".
			if (entry.name.equalsIgnoreCase(login)) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Returns false if the file is absent, cannot be parsed or raises an IOException; entries are
	 * appended to the current list.
	 */
	private boolean loadConfig() {
		if (configFile.exists() == false) {
			return false;
		}
		
		try {
			InputStream input = new FileInputStream(configFile);
			// A parse failure closes the stream and returns before any nodes are read.
			if (parse(input) == false) {
				PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode(""));
				input.close();
				return false;
			}
			
			//Access admin account
			Node itemDBConfig = super.findNode(TAG_ADMINS, 2);
			// If there is no admins element, no accounts load, but the method still returns true.
			if (itemDBConfig != null) {
				NodeList itemChildren = itemDBConfig.getChildNodes();
				for (int i = 0; i < itemChildren.getLength(); i++) {
					Node user = itemChildren.item(i);
					// Text and whitespace nodes are skipped, and every element child becomes an
					// account whatever its tag name.
					if (user.getNodeType() == Node.ELEMENT_NODE) {
						TokenEntry entry = new TokenEntry();
						entry.name= getAttribute(user, ATTR_UID, DEFAULT_EMPTY);
						// A missing role or level becomes 0.
						entry.priority = getIntAttribute(user, ATTR_ROLE, 0);
						entry.version = getIntAttribute(user, XML_ATTR_LEVEL, 0);
						entry.key = getChildText(user, DEFAULT_EMPTY);
						entry.encodedValues = getAttribute(user, ATTR_ALLOWED_IPS, DEFAULT_EMPTY);
						admins.add(entry);
					}
				}
			}

			input.close();
		} catch (IOException e) {
			PerfLog.log3(PerfLog.ERROR, this, new StringBuilder(StringDecoder.decode("")).append(configFile).append(StringDecoder.decode("")).append(e.getMessage()).toString());
			return false;
		}
		return true;
	}

	/**
	 * Writes the admin accounts to the configuration file in XML format
	 * @return Boolean indicating whether the records were successfully written.
	 */
	public boolean saveConfig()
	{
		// A fresh document means the file is rebuilt entirely from the list, as adminLogins >
		// admins > admin elements; nothing else from the old file survives.
		this.document = createDocument();

		Node parent = document.createElement(TAG_ADMIN_LOGINS);
		document.appendChild(parent);

		//Create an XML node for each admin
		Node adminList = document.createElement(TAG_ADMINS);
		for (Iterator<TokenEntry> i = admins.iterator(); i.hasNext(); ) {
			TokenEntry entry = i.next();
			Element node = document.createElement(TAG_ADMIN);
			setAttribute(node, ATTR_UID, entry.name);
			// The integers are stored as decimal text, which getIntAttribute parses back on load.
			setAttribute(node, ATTR_ROLE, "" + entry.priority);
			setAttribute(node, XML_ATTR_LEVEL, "" + entry.version);
			addChildText(node, DEFAULT_EMPTY, entry.key);
			setAttribute(node, ATTR_ALLOWED_IPS , entry.encodedValues);
			adminList.appendChild(node);
		}
		parent.appendChild(adminList);

		// The return value is whatever saveTo reports for writing the file.
		return saveTo(configFile);
	}

	/**
	 * Returns the number of admin accounts configured in the system.<br>
	 * 
	 * @return Number of admin accounts, 0 if no accounts have been created OR -1 if the configuration file does not exist. 
	 */
	public int getAdminCount() {
		// Returns -1 whenever the file is missing, even if accounts were added in memory before
		// the first save.
		if (configFile.exists() == false) {
			return -1;
		}
		return admins.size();
	}

	public List<String> getAdminNames()
	{
		// Names are copied into a new list and sorted in case-sensitive natural order.
		List<String> adminList = new ArrayList<String>();
		for (Iterator<TokenEntry> i = admins.iterator(); i.hasNext(); ) {
			TokenEntry entry = i.next();
			adminList.add(entry.name);			
		}
		Collections.sort(adminList);
		return adminList;
	}
	
	public Map<String, Integer> getLoginStatuses()
	{
		Map<String, Integer> statusByName = new Hashtable<String, Integer>();
		for (Iterator<TokenEntry> i = admins.iterator(); i.hasNext(); ) {
			TokenEntry adminAcc = i.next();
			statusByName.put(adminAcc.name, getLoginStatus(adminAcc.name).getCode());
		}
		return statusByName;
	}
	
	public Map<String, String> getAllowedIpsByAdmin()
	{
		Map<String, String> ipsByName = new Hashtable<String, String>();
		for (Iterator<TokenEntry> i = admins.iterator(); i.hasNext(); ) {
			TokenEntry adminAcc = i.next();
			// An update can store null here, and Hashtable rejects null values, so null is
			// replaced with empty text.
			String ips = (adminAcc.encodedValues == null ? DEFAULT_EMPTY : adminAcc.encodedValues);
			ipsByName.put(adminAcc.name, ips);
		}
		return ipsByName;
	}

	/**
	 * Uses the two-factor registry: a missing or disabled entry gives DISABLED; an expiry later
	 * than now gives ACTIVE; an expiry equal to or before now gives EXPIRED.
	 */
	public LoginStatus getLoginStatus(String userName)
	{
		VerificationEntry entry = HandlerRegistry.getInstance().findEntry(userName);
		if (entry == null || entry.isEnabled() == false) {
			return LoginStatus.DISABLED;
		} else {
			if (entry.computeExpiryTime() > System.currentTimeMillis()) {
				return LoginStatus.ACTIVE;
			} else {
				return LoginStatus.EXPIRED;
			}
		}
	}

	/**
	 * Adds a new admin or updates an existing admin record.
	 * @param name Unique user name which will be used for logging in.
	 * @param password Clear text password. 
	 * @param priority Role associated with the entry.
	 * @param version Access level
	 * @param encodedAllowedIps Encoded allowed IPs
	 * @return TRUE if the addition was successful; false if an existing record was updated.
	 * @throws ServiceException indicates that the addition cannot be completed because of missing info.
	 */
	public boolean addOrUpdateAdmin(String name, String password, int priority, int version, String encodedAllowedIps) throws ServiceException
	{
		// The lookup ignores case, so "Admin" updates an existing "admin" and keeps the stored
		// spelling of the name.
		TokenEntry entry = findAdmin(name);
		if (entry == null) {
			// The name and password checks apply only when a new account is created.
			if (name== null || name.isEmpty()) {
				throw new ServiceException(StringDecoder.decode(""));
			}
			if (password== null || password.isEmpty()) {
				throw new ServiceException(StringDecoder.decode(""));
			}
			entry = new TokenEntry();
			entry.name = name;
			entry.key = password;
			entry.version = version;
			entry.priority = priority;
			entry.encodedValues = (encodedAllowedIps == null ? DEFAULT_EMPTY : encodedAllowedIps);
			admins.add(entry);
			return true;
		} else {
			// A null or empty password keeps the existing one, so an edit can change the role or
			// IPs without resending the password.
			if (password != null && password.length() > 0) {
				entry.key = password;
			}
			entry.priority = priority;
			entry.version = version;
			// The value is stored as given, including null, unlike the add path.
			entry.encodedValues =  encodedAllowedIps;
			// Neither path persists anything; the caller must call saveConfig.
			return false;
		}
	}
	
	/**
	 * 
	 * @param name Unique name of the admin account that will be removed.
	 * @return TRUE if the account was removed
	 */
	public boolean removeAdmin(String name)
	{
		TokenEntry adminAcc;
		// Removes only the first case-insensitive match, in memory only; a null name matches
		// nothing and yields false.
		for (Iterator<TokenEntry> i = admins.iterator(); i.hasNext(); ) {
			adminAcc = i.next();
			if (adminAcc.name.equalsIgnoreCase(name)) {
				// Returning straight after the removal stops the iterator from advancing over a
				// changed list, which would throw ConcurrentModificationException.
				return admins.remove(adminAcc);
			}
		}
		return false;
	}

	/**
	 * Unlike the other mutators, this one saves immediately; an unknown user is ignored, and any
	 * password, even empty, is stored.
	 */
	public void setPassword(String userName, String password)
	{
		TokenEntry adminAcc = findAdmin(userName);
		if (adminAcc != null) {
			adminAcc.key = password;
			saveConfig();
		}
	}

	public String getPassword(String userName)
	{
		TokenEntry adminAcc = findAdmin(userName);
		if (adminAcc != null) {
			return adminAcc.key;
		}
		return DEFAULT_EMPTY;
	}

	public String getAllowedIPs(String userName)
	{
		TokenEntry adminAcc = findAdmin(userName);
		if (adminAcc != null) {
			// This may be null for an account whose IPs were updated to null.
			return adminAcc.encodedValues;
		}
		return DEFAULT_EMPTY;
	}
	
	public boolean isAdmin(String userName)
	{
		if (userName == null || userName.isEmpty()) {
			return false;
		}
		
		if (findAdmin(userName) != null) {
			return true;
		}
		//Default in-built admin account
		return userName.equalsIgnoreCase("admin");
	}


	/**
	 * Although it is an instance method, it sets the static file shared by every load and save.
	 */
	public void setConfigFile(File configFile)
	{
		AdminManager.configFile = configFile;
	}

}
