/*
 * Holds directory search results gathered through one DirectoryClient connection. connect creates
 * and opens that connection and must come before load, loadMembership or disconnect. load fills
 * containers, users and organizations according to a bit mask, and loadMembership fills groups,
 * recipients and contacts. findByName and findByGroup then filter the loaded users list, so they
 * need a prior load with LOAD_USERS. Every search goes through the connection's single search
 * filter, which each step resets before its query.
 */
package com.velronia.ldap;

import java.util.List;
import java.util.Vector;

import unnamed.StringDecoder;

/**
 * Abstracts the configuration read from the directory service. It holds
 * the entries found with the configured search filters:
 * <UL>
 *    <Li>Users
 *    <Li>Containers
 *    <Li>Groups, recipients and contacts
 *    <Li>Organizations
 * </UL>
 * 
 */
public class LdapConfig {

	public static final int LOAD_CONTAINERS = 1;
	/**
	 * The flags are distinct powers of two (1, 2, 4) so they can be OR-ed together; load(3) loads
	 * containers and users but not organizations.
	 */
	public static final int LOAD_USERS = LOAD_CONTAINERS << 1;
	public static final int LOAD_MEMBERS = LOAD_USERS << 1;

	private String nameAttribute;
	private List<LdapEntry> users;
	private List<LdapEntry2> groups;
	private List<DirectoryEntry> containers;
	private String domain;

	private String userFilter = "(&(objectCategory=Person)(objectClass=User))";
	private String groupFilter = "(&(objectCategory=Group)(objectClass=group))";
	private List<NameValuePair> organizations;
	private List<LdapEntry2> contacts;
	private List<LdapEntry2> recipients;

	private DirectoryClient connection;

	private String contactFilter = "(&(objectClass=Person)(objectClass=organizationalPerson))";
	private String recipientFilter = "(&(objectClass=Person)(objectClass=custom-recipient))";
	private String memberGroupFilter = "(&(objectClass=Person)(objectClass=groupOfNames))";

	public LdapConfig() {
		nameAttribute = "";
	}

	/**
	 * Loads all or some of the information
	 * 
	 * @param flags
	 *            an integer made up of or'ing these values from the class. 
	 *            <ul>
	 *             <li> <code>LOAD_CONTAINERS</code>
	 *             <li> <code>LOAD_USERS</code>
	 *             <li> <code>LOAD_MEMBERS</code>
	 *            </ul> 
	 * @throws LdapException
	 */
	public void load(final int flags) throws LdapException {

		// Each bit is tested on its own, so any combination runs in this fixed order, and lists
		// whose bit is not set keep their previous value.
		if ((flags & LOAD_CONTAINERS) == LOAD_CONTAINERS) {
			// Load the containers using the group filter
			this.connection.setSearchFilter(groupFilter);
			containers = connection.findGroups();
		}

		if ((flags & LOAD_USERS) == LOAD_USERS) {
			connection.setSearchFilter(userFilter);
			users = connection.findContacts();
		}

		if ((flags & LOAD_MEMBERS) == LOAD_MEMBERS) {
			connection.setSearchFilter(nameAttribute);
			organizations = connection.findDistributionLists();
		}
	}

	/**
	 * Returns null until loadMembership has run.
	 */
	public List<LdapEntry2> getContacts() {
		return contacts;
	}

	/**
	 * Disconnects from the connecting directory service.
	 * 
	 * @throws LdapException
	 */
	public void disconnect() throws LdapException {
		if (this.connection == null) {
			// Thrown when connect has never been called.
			throw new LdapException(StringDecoder.decode(""));
		}
		this.connection.disconnect();
	}

	public void connect(final String providerUrl, final String protocol, final String userAccount, final String password) throws LdapException {

		connection = new DirectoryClient();
		connection.setProviderUrl(providerUrl);
		connection.setEnvironmentEntry(protocol, "");
		connection.setCredentials(userAccount);
		connection.setSearchBase(password);
		// domain holds the same value that was passed as the search base.
		domain = password;

		connection.connect();
	}

	public String getNameAttribute() {
		return nameAttribute;
	}

	public Vector<LdapEntry> findByName(String groupName) {
		Vector<LdapEntry> list;
		list = new Vector<LdapEntry>();
		int index = 0;
		for(index = 0; index < users.size(); index++) {
			final LdapEntry entry = users.get(index);
			// Entries not marked as matched are skipped before their domain is extracted.
			if (entry.isMatched() == false) {
				continue;
			}

			final String entryDomain = entry.extractDomain();
			// The domain comparison ignores case, and a null domain never matches.
			if (entryDomain != null && entryDomain.equalsIgnoreCase(groupName)) {
				list.add(entry);
			}
		}

		return list;
	}

	public List<LdapEntry> getUsers() {
		return users;
	}

	public List<LdapEntry2> getGroups() {
		return groups;
	}

	public List<DirectoryEntry> getContainers() {
		return containers;
	}

	public String getUserFilter() {
		return userFilter;
	}

	/**
	 * The three searches share the connection's search filter, so each filter is set immediately
	 * before its findUsers call; groups, recipients and contacts are assigned only here.
	 */
	public void loadMembership() throws LdapException {
		String dn = null;
		dn = memberGroupFilter;
		connection.setSearchFilter(dn);

		groups = connection.findUsers();

		connection.setSearchFilter(recipientFilter);
		this.recipients = connection.findUsers();

		this.connection.setSearchFilter(contactFilter);
		this.contacts = connection.findUsers();
	}

	public List<LdapEntry2> getRecipients() {
		return recipients;
	}

	public List<NameValuePair> getOrganizations() {
		return organizations;
	}

	public String getDomain() {
		return domain;
	}

	public String getGroupFilter() {
		return this.groupFilter;
	}

	public Vector<LdapEntry> findByGroup(final String groupName) {
		Vector<LdapEntry> list;
		LdapEntry entry;
		int index = 0;
		list = new Vector<LdapEntry>();
		for (index = 0; index < users.size(); index++) {
			Vector<String> v = null;
			entry = users.get(index);
			// Entries with no attributes are skipped.
			if ((v = entry.getAttributes()).isEmpty()) {
				continue;
			}

			for (int jIndex = 0; jIndex < v.size(); jIndex++) {
				// Attribute values are trimmed and compared without regard to case; the break adds
				// an entry at most once even if several of its values match.
				if (v.get(jIndex).trim().equalsIgnoreCase(groupName) == true) {
					list.add(entry);
					break;
				}
			}
		}

		return list;
	}
}
