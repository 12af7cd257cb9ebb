/*
 * Declares the directory operations a connector offers: searching records, users and entries,
 * finding one entry by mail address, listing groups, members and attribute values, and
 * authenticating a user. Most methods take a server URL, bind user, password and search base.
 * findEntry is the only method that declares no CodedException.
 */
package com.velronia.ldap;

import com.velronia.errors.CodedException;

import java.util.List;

public interface LdapService {
	public final static String COMMUNICATION_LABEL = "LdapCommunication";
	public final static String INVALID_USER_PREFIX = "someInvalidUser@";

	public List<String[]> searchRecords(String serverUrl, String bindUser, String password, String searchBase) throws CodedException;
	public List<DirectoryEntry> searchUsers(String serverUrl, String bindUser, String password, String searchBase, List<LdapEntry> usernames) throws CodedException;
	public LdapEntry findEntry(String serverUrl, String bindUser, String password, String searchBase, String mailAddress);
	public List<String> listGroups(String serverUrl, String bindUser, String password, String searchBase) throws CodedException;
	public List<String> listMembers(String group) throws CodedException;
	/**
	 * The bind credentials and the username/pwd pair being checked are separate arguments.
	 */
	public boolean authenticate(String serverUrl, String bindUser, String password, String searchBase, String username, String pwd) throws CodedException;
	public List<LdapEntry> searchEntries(String serverUrl, String bindUser, String password, String searchBase) throws CodedException;
	public List<String> listAttributeValues(String serverUrl, String bindUser, String password, String searchBase) throws CodedException;
	public List<String> listValuesFiltered(String serverUrl, String bindUser, String password, String searchBase, boolean doGroups) throws CodedException;
}
