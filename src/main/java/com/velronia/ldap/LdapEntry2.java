/*
 * Holds one directory user's attributes as plain fields with getters and setters, with nothing
 * validated or derived. memberships is a set, so a repeated name is kept once, while groups is a
 * list created on the first addGroup.
 */
package com.velronia.ldap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Class to hold LDAP entry. 
 *
 */
public class LdapEntry2 {

	String uid;
	String email;
	String name;
	String department;
	/**
	 * A HashSet has no defined iteration order, so getMemberships may return the names in any
	 * order.
	 */
	HashSet<String> memberships = new HashSet<String>();

	String mail;
	String commonName;
	String dn;
	String login;
	/**
	 * Stays null until addGroup is first called, so getGroups can return null; duplicates are
	 * kept.
	 */
	List<String> groups;
	String title;
	String displayName;

	public void clear(String baseDn) {
		
	}

	public String getMail() {
		return mail;
	}
	
	public String getDn() {
		return dn;
	}
	
	public Object[] getMemberships() {
		// toArray copies the names into a new Object array, so changing that array does not affect
		// the set.
		return memberships.toArray();
	}
	
	public String getEmail() {
		return email;
	}
	
	public void addMembership(String ldapGroup) {
		memberships.add(ldapGroup);
	}
	
	public void setDn(String value) {
		this.dn = value;
	}

	public String getCommonName() {
		return commonName;
	}

	public void setUid(String value) {
		uid = value;
	}
	
	@Override
	public String toString() {
		// Returns null when no name has been set.
		return name;
	};

	public void setTitle(String value) {
		this.title = value;
	}
	
	public void setMail(String value) {
		this.mail = value;
	}

	public void setDepartment(String value) {
		department = value;
	}
	
	public void setLogin(String value) {
		this.login = value;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getName() {
		return name;
	}
	
	public void setName(String value) {
		name = value;
	}
	
	public String getTitle() {
		return title;
	}

	public void addGroup(String query) {
		if (groups == null) {
			groups = new ArrayList<String>();
		}
		groups.add(query);
	}

	public List<String> getGroups() {
		return groups;
	}
	
	public String getUid() {
		return uid;
	}

	public void setCommonName(String v) {
		commonName = v;
	}

	public String getLogin() {
		return login;
	}

	public void setEmail(String name) {
		email = name;
	}

	public String getDepartment() {
		return department;
	}

	public void setDisplayName(String name) {
		displayName = name;
	}

}
