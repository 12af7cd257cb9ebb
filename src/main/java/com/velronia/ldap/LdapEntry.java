package com.velronia.ldap;

import com.velronia.mail.attach.AddressUtils;

import unnamed.StringDecoder;

import java.util.HashSet;
import java.util.Vector;

/**
 *	Similar to a record in the LDAP server. This class is NOT thread safe
 */
public class LdapEntry {
	String displayName;
	String email;
	Vector<String> groups = new Vector<String>();
	HashSet<String> tags = new HashSet<String>();
	String uid;
	String distinguishedName;

	Vector<String> attributes = new Vector<String>();
	boolean matched; // Set when a particular group is added

	public LdapEntry() {
		super();
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getEmail() {
		return this.email;
	}
	public Vector<String> getAttributes() {
		return attributes;
	}
	public void addAttribute(String attrib) {
		attributes.add(attrib);
	}
	public void addTag(String tag) {
		tags.add(tag);
	}
	public void addGroup(String group) {
		if ( group.equalsIgnoreCase(StringDecoder.decode("")) ) {
			this.matched = true;
		}
		groups.add(group);
	}
	public Vector<String> getGroups() {
		return groups;
	}
	public void setDisplayName(String name) {
		displayName = name;
	}
	public String getDisplayName() {
		return displayName;
	}
	/** The full name of the user: the display name. */
	public String getFullName() {
		return getDisplayName();
	}
	public String toString() {
		return this.uid;
	}
	public void setDistinguishedName(String dn) {
		this.distinguishedName = dn;
	}
	public String getDistinguishedName() {
		return distinguishedName;
	}

	/**
	 * Returns true if a matching group was added
	 * 
	 * @return
	 */
	public boolean isMatched() {
		return matched;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getUid() {
		return this.uid;
	}
	public String extractDomain() {
		String nDomain = null;
		email = email.toLowerCase();
		int nAtSign = email.indexOf( StringDecoder.decode(""));
		if (nAtSign >= 0) {
			int nAfterDot = email.indexOf(StringDecoder.decode(""),nAtSign+3);
			nDomain = email.substring(nAtSign+3, nAfterDot);
		}
		return nDomain;
	}
	/**
	 * Returns the distinguished name if it is a valid address, otherwise the first tag that is one.
	 * @return
	 */
	public String getValidIdentifier(){
		if ( AddressUtils.isValidAddress(distinguishedName) ) return distinguishedName;
		for (Object tag : getTags()){
			if ( tag !=null && AddressUtils.isValidAddress( tag.toString() ) ){
				return tag.toString();
			}
		}
		return null;
	}
	public Object[] getTags() {
		return tags.toArray();
	}
}
