/*
 * Talks to an LDAP server through JNDI and turns search results into LdapEntry objects. findEntry,
 * searchEntries and authenticate each open a bound context through openContext, run a subtree
 * search, and close the context before returning normally. The bind name comes from buildUserDn
 * and the filter from buildFilter, and both read the protected attribute fields that configure and
 * the setters fill in, so those should be set before any lookup. Each result's attribute IDs are
 * compared case-insensitively with the configured names to fill one fresh entry per result.
 * findEntry only logs naming failures and returns null, while authenticate, listMembers and
 * searchEntries report most of them as CodedException.
 */
package com.velronia.ldap;

import com.velronia.errors.CodedException;
import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.net.ssl.SSLHandshakeException;

import unnamed.StringDecoder;

public class LdapDirectory implements LdapService {

	/**
	 * Used by buildFilter as the template for search filters, not as the node searched; the
	 * constructor and configure never set it to null.
	 */
	protected String searchBase = "";
	/**
	 * Attribute name placed before the user name when buildUserDn builds a bind name without a
	 * domain; it falls back to the user-id attribute.
	 */
	protected String rdnAttribute;	
	protected String displayNameAttribute = "";
	protected String memberAttribute = ""; // Usually used for distinguished name
	protected String groupAttribute = "";
	protected String emailAttribute = "";
	/**
	 * The value of this attribute is stored as an entry's uid, and findEntry and authenticate
	 * compare it, ignoring case, with the user name.
	 */
	protected String userIdAttribute = "uid";
	
	public void setUserIdAttribute(final String userIdAttribute) {
		this.userIdAttribute = userIdAttribute;
	}
	
	/**
	 * rdnAttribute falls back to the new userIdAttribute, and searchBase falls back to empty, when
	 * given null or empty; userIdAttribute itself is stored as given, null included. Example:
	 * configure("cn", "", null) leaves rdnAttribute "cn" and searchBase "".
	 */
	public void configure(String userIdAttribute, String rdnAttribute, String searchBase) {
		this.userIdAttribute = userIdAttribute;
		if (rdnAttribute != null && !rdnAttribute.isEmpty()) {
			this.rdnAttribute = rdnAttribute;
		} else {
			this.rdnAttribute = userIdAttribute;
		}
		if (searchBase != null && !searchBase.isEmpty()) {
			this.searchBase = searchBase;
		} else {
			this.searchBase = "";
		}
	}
	
	/**
	 * Open a connection, and return the connection object.
	 *  
	 * @param serverUrl		URL of the server
	 * @param userName		UserName to be used
	 * @return				Active connection
	 * @throws NamingException When something goes wrong
	 */
	private DirContext openContext(final String serverUrl, final String userName, String domain, final String password, final String baseDn) throws NamingException {
		
		// Setup the environment
		final Properties p = new Properties();
		
		// Builds the JNDI environment for one connection; the caller owns the returned context and
		// must close it, and domain and baseDn only feed buildUserDn.
		String URL = serverUrl;
		if (URL.endsWith(StringDecoder.decode(""))) {
			URL = "" + URL;
		} else {
			URL = "" + URL;
		}
		
		// A user name without a password would bind unauthenticated
		if (userName != null && (password == null || password.isEmpty())) {
			// This is a NamingException subclass, so findEntry logs it and returns null, while
			// authenticate and searchEntries rethrow it as CodedException.
			throw new AuthenticationException("No password for " + userName);
		}

		// Update user name
		String uid = buildUserDn(userName, domain, baseDn);
		p.put(StringDecoder.decode(""), StringDecoder.decode(""));
		p.put(StringDecoder.decode(""), URL);
		// With a user name, the bind name from buildUserDn goes into the environment; without one,
		// as in listMembers, fixed decoded values are used and buildUserDn's result is ignored.
		if (userName != null) {
			p.put(StringDecoder.decode(""), uid);	
			p.put(StringDecoder.decode(""), "");
		} else {
			p.put(StringDecoder.decode(""), StringDecoder.decode(""));
			p.put(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		// The password entry is added only when it is non-null; a user name with a null or empty
		// password never gets this far.
		if (password != null) {
			p.put(StringDecoder.decode(""), password);		
		}
		PerfLog.log3(PerfLog.DEBUG, "", StringDecoder.decode("") + userName);
		// The property dump happens only at debug level; the set passed to describeProperties
		// names one decoded key, and it becomes null when the system property read below equals a
		// decoded value.
		if (PerfLog.isDebugEnabled2("")) {
			Set<String> s = new HashSet<String>();
			s.add(StringDecoder.decode(""));
			String showPassword = System.getProperty(StringDecoder.decode(""), "");
			if (showPassword.equals(StringDecoder.decode(""))) {
				s = null;
			}
			PerfLog.log3(PerfLog.DEBUG, "",StringDecoder.decode("")
					+ FileUtils2.describeProperties(p, s));
		}
		
		// Creating the context connects and binds, so unreachable hosts, TLS failures and rejected
		// credentials surface here as NamingException subclasses.
		final InitialLdapContext context = new InitialLdapContext(p, null);
		PerfLog.log3(PerfLog.DEBUG, "", StringDecoder.decode("") + context.toString());

		// LDAP connection is now open, return it to the caller function..
		return context;
	}
	
	/**
	 * Field initializers run before this body, so rdnAttribute starts as "uid" and bind names can
	 * be built without calling configure.
	 */
	public LdapDirectory() {
		searchBase = "";
		rdnAttribute = userIdAttribute;
	}
	
	/**
	 * Returns dn when it has text and otherwise an empty string, so null becomes ""; callers pass
	 * the result straight to DirContext.search as the base name.
	 */
	protected String nonEmptyOr(final String dn) { 
		return (dn != null && !dn.isEmpty()) ? dn : "";
	};
	
	/**
	 * Chooses the bind name in three cases. With a domain, it joins the user name and the domain.
	 * Otherwise it joins rdnAttribute and the user name, and appends baseDn only when baseDn has
	 * text and a system property does not match a decoded value (case ignored). All separators
	 * come from decoded strings.
	 */
	private String buildUserDn(String userName, String domain, String baseDn) {
		if (domain != null && domain.length() > 0) {
			return userName + StringDecoder.decode("") + domain;
		} else {
			if (baseDn != null && !baseDn.isEmpty()) {
				String oid = System.getProperty(StringDecoder.decode(""), "");
				if (oid.equalsIgnoreCase(StringDecoder.decode(""))) {
					return rdnAttribute + StringDecoder.decode("") + userName;	
				} else {
					return rdnAttribute + StringDecoder.decode("") + userName + StringDecoder.decode("") + baseDn;
				}
			} else {
				return rdnAttribute + StringDecoder.decode("") + userName;
			}
		}
	}

	/**
	 * Changes only the bind-name prefix used by buildUserDn; the attribute matched in results is
	 * still userIdAttribute.
	 */
	public void setRdnAttribute(final String rdnAttribute) {
		this.rdnAttribute = rdnAttribute;
	}

	/**
	 * Binds as the user and searches the subtree under baseDn with buildFilter(userName, domain).
	 * It closes the context and returns the first entry whose user-id value equals userName,
	 * ignoring case. It returns null when nothing matches or when any NamingException occurs,
	 * including a missing password.
	 */
	@Override
	public LdapEntry findEntry(final String userName, final String password, final String domain, final String serverUrl, final String baseDn) {
		PerfLog.log3(PerfLog.DEBUG, "", StringDecoder.decode("") + userName + StringDecoder.decode("") 
				+ domain + StringDecoder.decode("") + serverUrl + StringDecoder.decode("") + baseDn);
		
		// An empty or null baseDn becomes "" for the search, while openContext still receives the
		// raw value.
		String localSearchBase = nonEmptyOr(baseDn);
		
		try {
			DirContext context = openContext(serverUrl, userName, domain, password, baseDn);
			
			final SearchControls sc = new SearchControls();
			// SUBTREE_SCOPE covers the base entry and every level below it.
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			String attrFilter = StringDecoder.decode("");
			attrFilter = StringDecoder.decode("") + userIdAttribute + StringDecoder.decode("") + userName + StringDecoder.decode("");
			final String filter = buildFilter(userName, domain);
			PerfLog.log3(PerfLog.DEBUG, "", StringDecoder.decode("") + localSearchBase + StringDecoder.decode("") + filter);
			final NamingEnumeration<SearchResult> results = context.search(localSearchBase, filter, sc);

			while (results.hasMoreElements()) {
				final SearchResult result = results.next();
				final Attributes attrs = result.getAttributes();
				
				// A fresh entry is made for each result, so attributes from one result never carry
				// over into the next.
				final LdapEntry se = new LdapEntry();
				// Results without attributes are skipped, and the entry built just above is
				// discarded.
				if (attrs == null) continue;
				
				// Set once the uid of the entry matches the user name.
				boolean xiOverride = false;
				
				// Build the LDAP entry for each user, considering only the configured attributes.
				for (NamingEnumeration ne = attrs.getAll();ne.hasMoreElements();) {
					final Attribute attr = (Attribute) ne.next();
					final String name = attr.getID();
					// Only the first value is type-checked, so an attribute whose first value is
					// not a String is skipped entirely, even in the member branch that iterates
					// over every value.
					final Object val = attr.get(0);
					if (val == null) continue;
					if (!(val instanceof String)) continue;
					
					String s = (String)val;
					// The branches are tested in order, so if two configured attribute names are
					// equal, the earlier branch takes the attribute and the later one never fires.
					if (name.equalsIgnoreCase(this.memberAttribute)) {
						for (NamingEnumeration ne2 = attr.getAll();ne2.hasMoreElements();) {
							String t = ne2.nextElement().toString();
							// The first member value becomes distinguishedName and every later
							// value becomes a tag; with values A, B and C, the entry gets A as its
							// name and B and C as tags.
							if (se.distinguishedName == null)  se.distinguishedName = t;
							else se.addTag(t);
						}
					} else if (name.equalsIgnoreCase(this.userIdAttribute)) {
						// uid -- used for matching.
						se.setUid(s.toString());
						// With several matching entries, the first one the server returns wins.
						if (se.getUid().equalsIgnoreCase(userName)) {
							xiOverride = true;
						}
					} else if (name.equalsIgnoreCase(this.emailAttribute)) {
						se.setDisplayName(s.toString());
					} else if (name.equalsIgnoreCase(this.groupAttribute)) {
						se.setEmail(s.toString());
					}
				}
				
				if (xiOverride) {
					PerfLog.log3(PerfLog.DEBUG, "", StringDecoder.decode("") + se.uid + StringDecoder.decode("") + se.distinguishedName);
					// The context is closed here because the return below skips the close after
					// the loop.
					context.close();
					return se;
				}
			}
			// Reached when no entry matched; the method then falls through and returns null.
			context.close();
		} catch (NamingException nne) {
			// A debug record and an error record are both written; nothing is rethrown, so callers
			// only see null.
			PerfLog.log3(PerfLog.DEBUG, "", StringDecoder.decode("") + nne.getMessage());
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + nne.getMessage());
		}
		PerfLog.log3(PerfLog.DEBUG, "", StringDecoder.decode("") + userName + StringDecoder.decode("") + baseDn);
		return null;
	}
	
	/**
	 * Fills the searchBase template in two passes. One decoded placeholder becomes the escaped
	 * search value. Another becomes the escaped search value, a decoded separator and the escaped
	 * baseDn. Values are escaped before substitution, so characters such as * or ( are matched
	 * literally rather than read as filter syntax. A null template gives an empty filter.
	 */
	protected String buildFilter(final String search, final String baseDn) {
		if (searchBase == null) return "";
		return FileUtils2.replaceText(FileUtils2.replaceText(searchBase, StringDecoder.decode(""), escapeFilterValue(search)), StringDecoder.decode(""), escapeFilterValue(search) + StringDecoder.decode("") + escapeFilterValue(baseDn));
	}
	
	/**
	 * Escapes the characters that have a special meaning inside an LDAP search filter.
	 */
	protected static String escapeFilterValue(final String value) {
		// Null passes through as null; otherwise each special character becomes a backslash
		// followed by two hex digits. Example: a*(b) becomes a\2a\28b\29, and "" stays "".
		if (value == null) return null;
		final StringBuilder sb = new StringBuilder(value.length());
		for (char ch : value.toCharArray()) {
			switch (ch) {
				// Backslash is escaped too; otherwise an escape sequence already in the input
				// would be read as a different character.
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Binds without a domain, searches under baseDn with buildFilter(userName, ""), and returns
	 * every result that carries the member attribute, in server order; an empty list means no such
	 * entry was found.
	 */
	@Override
	public List<LdapEntry> searchEntries(final String serverUrl, final String userName, final String password, final String baseDn) throws CodedException {
		final List<LdapEntry> ldapEntries = new ArrayList<LdapEntry>();
		
		String localSearchBase = nonEmptyOr(baseDn);
		
		try {
			final DirContext context = openContext(serverUrl, userName, null, password, baseDn);
			
			final SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			String attrFilter;
			attrFilter = StringDecoder.decode("");
			// The user name also serves as the search value substituted into the filter template.
			attrFilter = buildFilter(userName, "");

			PerfLog.log3(PerfLog.DEBUG, "", StringDecoder.decode("") + attrFilter + StringDecoder.decode("") + localSearchBase);
			final NamingEnumeration<SearchResult> results = context.search(localSearchBase, attrFilter, sc);
			
			while (results.hasMoreElements()) {
				final SearchResult result = results.next();
				final Attributes attrs = result.getAttributes();
				final LdapEntry se = new LdapEntry();
				if (attrs == null) continue;
				
				// Only entries that carry the member attribute are returned.
				boolean xIvalidate = false;
				for (NamingEnumeration ne = attrs.getAll(); ne.hasMoreElements();) {
					final Attribute attr = (Attribute) ne.next();
					final String attrName = attr.getID();
					final Object objectValue = attr.get(0);
					if (objectValue == null) continue;
					if (!(objectValue instanceof String)) {
						// Non-string first values are logged by class name and skipped.
						PerfLog.log3(PerfLog.DEBUG, "", StringDecoder.decode("") + objectValue.getClass().getName());
						continue;
					}
					
					String stringValue = (String)objectValue;
					if (attrName.equalsIgnoreCase(this.memberAttribute)) {
						for (NamingEnumeration ne2 = attr.getAll();ne2.hasMoreElements();) {
							String t = ne2.nextElement().toString();
							if (se.distinguishedName == null)  se.distinguishedName = t;
							else se.addTag(t);
						}
						
						// Marks the entry for return even when it has no uid.
						xIvalidate = true;
					} else if (attrName.equalsIgnoreCase(this.userIdAttribute)) {
						se.setUid(stringValue.toString());
					} else if (attrName.equalsIgnoreCase(this.emailAttribute)) {
						se.setDisplayName(stringValue.toString());
					} else if (attrName.equalsIgnoreCase(this.groupAttribute)) {
						se.setEmail(stringValue.toString());
					}
					
				}
				
				if (xIvalidate) {
					if (PerfLog.isDebugEnabled2("")) {
						PerfLog.log3(PerfLog.DEBUG, "", StringDecoder.decode("") + se.uid + StringDecoder.decode("") + se.getDistinguishedName());
					}
					
					ldapEntries.add(se);
				}
			}
			context.close();
		} catch (CommunicationException ce) {
			// This catch must stay before the NamingException catch, because
			// CommunicationException extends it. Unknown hosts and TLS handshake failures become
			// CodedException; only the handshake case keeps the original as cause.
			if (ce.getRootCause() != null && ce.getRootCause() instanceof UnknownHostException) {
				throw new CodedException(StringDecoder.decode("") + ce.getMessage());			
			} else if (ce.getRootCause() != null && ce.getRootCause() instanceof SSLHandshakeException) {
				throw new CodedException(StringDecoder.decode("") + ce.getRootCause().getMessage() + StringDecoder.decode("") + ce.getMessage(), ce);
			}
		} catch (NamingException nne) {
			// Any other naming failure, including the missing-password check in openContext,
			// becomes a CodedException with the original as cause.
			throw new CodedException(nne.getMessage(), nne);
		}
		
		return ldapEntries;
	}

	/**
	 * Binds as userName within realm and searches for entries whose member attribute equals
	 * memberValue. It answers true as soon as one of them has a user id equal to userName,
	 * ignoring case. memberValue must not be null, because it is lower-cased before escaping.
	 */
	@Override
	public boolean authenticate(final String memberValue, final String realm, final String userName, final String password, final String serverUrl, final String baseDn) throws CodedException {
		
		String localSearchBase = nonEmptyOr(baseDn);
		
		try {
			DirContext context = openContext(serverUrl, userName, realm, password, baseDn);
			
			final SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			// memberValue is lower-cased before it is escaped. Example: "Team*A" becomes team\2aa
			// in the filter value.
			String attrFilter = StringDecoder.decode("") + memberAttribute + StringDecoder.decode("") + escapeFilterValue(memberValue.toLowerCase()) + StringDecoder.decode("");
			final NamingEnumeration<SearchResult> results = context.search(localSearchBase, attrFilter, sc);
			
			while (results.hasMoreElements()) {
				final SearchResult result = results.next();
				final Attributes attrs = result.getAttributes();
				final LdapEntry se = new LdapEntry();
				if (attrs == null) continue;
				
				// Set once the uid of the entry matches the user name.
				boolean xiOverride = false;
			    
				// Build the LDAP entry for each user, considering only the configured attributes.
				for (NamingEnumeration ne = attrs.getAll();ne.hasMoreElements();) {
					final Attribute attr = (Attribute) ne.next();
					final String attrName = attr.getID();
					
					final Object objectValue = attr.get(0);
					if (objectValue == null) continue;
					if (!(objectValue instanceof String)) continue;
					
					String stringValue = (String)objectValue;
					if (attrName.equalsIgnoreCase(this.memberAttribute)) {
						for (NamingEnumeration ne2 = attr.getAll();ne2.hasMoreElements();) {
							// Unlike findEntry, every member value here becomes a tag and
							// distinguishedName stays unset; only the uid match affects the
							// result.
							se.addTag(ne2.nextElement().toString());
						}
					} else if (attrName.equalsIgnoreCase(this.userIdAttribute)) {
						// uid -- used for matching.
						se.setUid(stringValue.toString());
						if (se.getUid().equalsIgnoreCase(userName)) {
							xiOverride = true;
						}
					} else if (attrName.equalsIgnoreCase(this.emailAttribute)) {
						se.setDisplayName(stringValue.toString());
					} else if (attrName.equalsIgnoreCase(this.groupAttribute)) {
						se.setEmail(stringValue.toString());
					}
				}
				
				// Without a match, the loop moves on to the next result, and false is returned
				// once all results are checked.
				if (xiOverride) {
					context.close();
					return true;
				}
			}
			context.close();
		} catch (CommunicationException ce) {
			// Every communication failure is rethrown; unknown host, TLS handshake and refused
			// connection get distinct messages, and anything else gets a generic one.
			if (ce.getRootCause() != null && ce.getRootCause() instanceof UnknownHostException) {
				throw new CodedException(StringDecoder.decode("") + ce.getMessage());
			} else if (ce.getRootCause() != null && ce.getRootCause() instanceof SSLHandshakeException) {
				throw new CodedException(StringDecoder.decode("") + ce.getRootCause().getMessage() + StringDecoder.decode("") + ce.getMessage(), ce);
			} else if (ce.getRootCause() != null && ce.getRootCause() instanceof ConnectException) {
				throw new CodedException(StringDecoder.decode("") + ce.getRootCause().getMessage());			
			} 
			throw new CodedException(StringDecoder.decode("") + ce.getMessage());
		} catch (NamingException nne) {
			// Authentication failures, including an empty password, arrive here; they are logged
			// twice and rethrown without a cause.
			PerfLog.log3(PerfLog.DEBUG, "", StringDecoder.decode("") + nne.getMessage());
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + nne.getMessage());
			throw new CodedException(StringDecoder.decode("") + nne.getMessage());
		}
		return false;
	}

	protected String getUserIdAttribute() {
		return userIdAttribute;
	}
	
	/**
	 * Binds anonymously and reads one decoded attribute from the root entry "". The text of each
	 * returned attribute is split on a decoded separator, and the pieces are added to the result
	 * list.
	 */
	@Override
	public List<String> listMembers(final String serverUrl) throws CodedException {
		final List<String> groupList = new ArrayList<String>();
		String namingContexts = StringDecoder.decode("");
		try {
			// Passing all nulls skips the password check in openContext and takes its no-user
			// branch.
			DirContext context = openContext(serverUrl, null, null, null, null);
			Attributes attrs = context.getAttributes("", new String[] {namingContexts});
			NamingEnumeration attrEnum = attrs.getAll();
			if (attrEnum != null) {
				// ne and attrEnum are the same object, so hasMore and next advance a single
				// enumeration.
				for(NamingEnumeration ne = attrEnum; ne.hasMore();) {
					Attribute attr = (Attribute)attrEnum.next();
					groupList.addAll(FileUtils2.splitValues(attr.toString(), StringDecoder.decode("")));
				}
			}
		} catch (NamingException nne) {
			throw new CodedException(nne.getMessage(), nne);
		}
		return groupList;
	}

	@Override
	public List<String> listAttributeValues(String serverUrl, String userName, String password, String memberAttributeVal) throws CodedException {
		return null;
	}
	
	/**
	 * Searches with searchFor passed in the baseDn slot of searchEntries and returns each entry's
	 * uid, which is null for an entry without the user-id attribute. When resultsMustHaveMembers
	 * is set, entries without a distinguishedName are logged at info level and left out.
	 */
	@Override
	public List<String> listValuesFiltered(String serverUrl, String userName, String password, String searchFor, boolean resultsMustHaveMembers) throws CodedException {
		final List<String> groupList = new ArrayList<String>();
		
		final List<LdapEntry> ldapEntries = searchEntries(serverUrl, userName, password, searchFor);
		
		for (int i = 0; i < ldapEntries.size(); i++) {
			LdapEntry entry = ldapEntries.get(i);
			if (resultsMustHaveMembers) {
				if (entry.distinguishedName == null) {
					PerfLog.log3(PerfLog.INFO, this, StringDecoder.decode("") + entry.uid + StringDecoder.decode(""));			
				} else {
					groupList.add(entry.uid);
				}
			} else {
				groupList.add(entry.uid);
			}
		}
		return groupList;
	}
	
	@Override
	public List<DirectoryEntry> searchUsers(String serverUrl, String userName, String password, String searchFor, List<LdapEntry> members) throws CodedException {
		return null;
	}

	/**
	 * Returns the distinguishedName of each entry that searchEntries finds under searchFor, in
	 * server order, and skips entries that have none.
	 */
	@Override
	public List<String> listGroups(String serverUrl, String userName, String password, String searchFor) throws CodedException {
		final List<String> groupList = new ArrayList<String>();
		
		final List<LdapEntry> ldapEntries = searchEntries(serverUrl, userName, password, searchFor);
		
		for (int i = 0; i < ldapEntries.size(); i++) {
			LdapEntry entry = ldapEntries.get(i);
			if (entry.getDistinguishedName() != null) {
				groupList.add(entry.getDistinguishedName());
			}
		}
		return groupList;
	}

	/**
	 * Returns a new empty list on every call.
	 */
	@Override
	public List<String[]> searchRecords(String serverUrl, String userName, String password, String searchFor) throws CodedException {
		return new ArrayList<String[]>();
	}

}
