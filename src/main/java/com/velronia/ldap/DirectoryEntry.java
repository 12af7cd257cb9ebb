package com.velronia.ldap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

/**
 * This class represents an entry in the LDAP or 
 * Active Directory system. For example in the 
 * following filter, all matching entries are
 * returned, however for each, attributes 
 * would differ.
 * 
 *  <STRONG>(&(objectCategory=Person)(objectClass=User))</STRONG>
 */

public class DirectoryEntry {

	/** The fully qualified DN code */
	String dn;

	/** The container name */
	String organizationalUnit;

	/** The common name attribute */
	String cn;

	/**
	 * The entries whose identifiers are returned by getValues().
	 */
	List<LdapEntry> attributes;
	List<String> aliases;
	String displayName;

	public void setDn(String dn) {
		this.dn = dn;
	}

	public String toString() {
		return getDisplayName();
	}

	public DirectoryEntry() {
		this.attributes = new ArrayList<LdapEntry>();
		aliases = new ArrayList<String>();
	}

	public String getDisplayName() {
		if (this.displayName != null) {
			return this.displayName;
		}
		return dn.substring(1 + dn.indexOf(StringDecoder.decode("")), dn
				.indexOf(StringDecoder.decode("")));
	}

	public String getOrganizationalUnit() {
		return organizationalUnit;
	}

	public String getCn() {
		return this.cn;
	}

	public void setCn(String cn) {
		this.cn = cn;
	}

	public String getDn() {
		return dn;
	}

  public List<String> getValues () {

		String value = null;
		List<String> list = new ArrayList<String>();
    Iterator it = attributes.iterator();
    while(it.hasNext()) {
      value = ((LdapEntry) it.next()).getValidIdentifier();
			if(value != null) {
				list.add(value);
			}
    }
		return list;
	}
}
