/*
 * Reads user entries from an LDAP directory over JNDI and maps their attributes into LdapEntry
 * objects. Each search first calls openLdapContext, which binds with simple authentication as a DN
 * that buildDn builds from the uid and base. It then runs a subtree search under a base that ends
 * in the given base. searchEntries feeds listValuesFiltered and listGroups, while authenticate and
 * findEntry repeat the same attribute loop but stop at the first entry whose uid attribute matches
 * ignoring case. Directory failures surface as CodedException from searchEntries, whereas
 * authenticate and findEntry log them and return false or null.
 */
package com.velronia.ldap;

import com.velronia.errors.CodedException;
import com.velronia.license.log.PerfLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

public class LdapDirectoryService implements LdapService {

	@Override
	public List<String> listAttributeValues(String uid, String pwd,
			String connectorArg, String baseDn) throws CodedException {
		return null;
	}

	@Override
	public List<LdapEntry> searchEntries(String host, String uid, String pwd,
			String base) throws CodedException {

		// Holds only entries that had a mail attribute with a non-null first value; other entries
		// are built and then dropped.
		List<LdapEntry> v = new ArrayList<LdapEntry>();
		String searchBase = unnamed.A.F("") + base;
		try {
			// The bind happens here, so bad credentials or an empty pwd raise a NamingException,
			// which the catch turns into a CodedException with the same message.
			DirContext ctx = openLdapContext(host, uid, pwd, base);
			SearchControls ctls = new SearchControls();
			// Subtree scope searches the base object and every level beneath it, not just its
			// direct children.
			ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);

			NamingEnumeration<?> results = ctx
					.search(
							searchBase,
							unnamed.A.F(""), ctls);
			while (results.hasMoreElements()) {
				SearchResult sr = (SearchResult) results.next();
				Attributes attrs = sr.getAttributes();
				LdapEntry entry = new LdapEntry();

				if (attrs != null) {
					boolean legitimate = false;
					String attrId, attrValue;
					// Get a list of ldap attributes
					for (NamingEnumeration<?> ae = attrs.getAll(); ae
							.hasMoreElements();) {
						Attribute attr = (Attribute) ae.next();
						attrId = attr.getID();
						// Only the first value is used for the single-valued fields; the mail
						// branch below walks all values.
						attrValue = (String) attr.get(0);

						// An attribute whose first value is null is skipped entirely, even when it
						// is mail.
						if (null == attrValue)
							continue;

						if (attrId.equalsIgnoreCase("mail")) {
							for (NamingEnumeration<?> vale = attr.getAll(); vale
									.hasMoreElements();) {
								String value = vale.nextElement()
										.toString();
								// The first mail value becomes the distinguished name and later
								// ones become tags; for example, values m1, m2, m3 give
								// distinguishedName m1 and tags m2 and m3.
								if (entry.distinguishedName == null)
									entry.distinguishedName = value;
								else
									entry.addTag(value);
							}
							legitimate = true;

						} else if (attrId.equalsIgnoreCase("uid"))
							entry.setUid(attrValue.toString());
						else if (attrId.equalsIgnoreCase("displayName"))
							entry.setDisplayName(attrValue.toString());
						else if (attrId.equalsIgnoreCase("givenName"))
							entry.setEmail(attrValue.toString());
					}

					// Only the mail branch sets this flag, so listGroups and listValuesFiltered
					// see only entries that had mail.
					if (legitimate)
						v.add(entry);
				}
			}
			ctx.close();

		} catch (NamingException e) {
			// The NamingException is kept as the cause so callers can inspect it; LdapLookupTool
			// checks it for CommunicationException.
			throw new CodedException(e.getMessage(), e);
		}
		return v;
	}

	@Override
	public boolean authenticate(String key, String methodType, String uid,
			String pwd, String dn, String base) throws CodedException {

		String searchBase = unnamed.A.F("") + base;
		try {
			// dn is passed as the host part of the URL and uid as the bind user, so rejected
			// credentials fail here and the method returns false through the catch.
			DirContext ctx = openLdapContext(dn, uid, pwd, base);
			SearchControls ctls = new SearchControls();
			ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);

			// The key is lowercased and escaped before it enters the filter, so characters such as
			// * or ( in it match literally instead of acting as wildcards or grouping.
			NamingEnumeration<?> results = ctx
					.search(searchBase,

					(unnamed.A.F("") + escapeFilterValue(key.toLowerCase()) + unnamed.A.F("")), ctls);

			while (results.hasMoreElements()) {
				SearchResult sr = (SearchResult) results.next();
				Attributes attrs = sr.getAttributes();
				LdapEntry entry = new LdapEntry();

				if (attrs != null) {
					boolean matchFound = false;
					// Get a list of ldap attributes
					String attrId, attrValue;
					for (NamingEnumeration<?> ae = attrs.getAll(); ae
							.hasMoreElements();) {
						Attribute attr = (Attribute) ae.next();

						attrId = attr.getID();
						attrValue = (String) attr.get(0);

						if (null == attrValue)
							continue;

						if (attrId.equalsIgnoreCase("mail")) {
							for (NamingEnumeration<?> vale = attr.getAll(); vale
									.hasMoreElements();) {
								String value = vale.nextElement()
										.toString();
								// Unlike searchEntries, every mail value becomes a tag here; the
								// entry is never returned, only the uid match matters.
								entry.addTag(value);
							}

						} else if (attrId.equalsIgnoreCase("uid")) {
							entry.setUid(attrValue.toString());
							// The match compares the directory's uid with the uid argument used to
							// bind, ignoring case, not with key.
							if (entry.getUid().equalsIgnoreCase(uid)) {
								matchFound = true;
							}
						} else if (attrId.equalsIgnoreCase("displayName"))
							entry.setDisplayName(attrValue.toString());
						else if (attrId.equalsIgnoreCase("givenName"))
							entry.setEmail(attrValue.toString());
					}

					// Returns on the first matching entry, closing the context before it leaves.
					if (matchFound) {
						ctx.close();
						return true;
					}

				}
			}
			ctx.close();

		} catch (NamingException e) {
			// Failures are logged at debug and error level and fall through to return false, so a
			// caller cannot tell an unreachable server from a rejected login.
			PerfLog.log3(PerfLog.DEBUG, "LdapCommunication", unnamed.A.F("") + e.getMessage());
			PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") + e.getMessage());
		}
		return false;
	}

	// Escapes the characters that have a special meaning inside an LDAP search filter
	private static String escapeFilterValue(String value) {
		// Each input character is handled once, so the backslash written for an escape is never
		// escaped again; for example, a*(b becomes a\2a\28b, and other characters pass through
		// unchanged.
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '*':
				sb.append("\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public List<String> listValuesFiltered(String host, String uid, String pwd,
			String base, boolean filterEntriesOnlyWithEmail)
			throws CodedException {
		List<String> a_return = new ArrayList<String>();

		// A CodedException from searchEntries propagates unchanged.
		List<LdapEntry> v = searchEntries(host, uid, pwd, base);

		for (int i = 0; i < v.size(); i++) {

			LdapEntry entry = v.get(i);
			// With the flag set, entries without a distinguished name are logged by uid and left
			// out; without the flag, every entry's uid is added.
			if (filterEntriesOnlyWithEmail
					&& entry.distinguishedName == null)
				PerfLog.log3(PerfLog.INFO, this, unnamed.A.F("") + entry.uid + unnamed.A.F(""));
			else
				a_return.add(entry.uid);

		}
		return a_return;
	}

	/**
	 * openLdapContext uses this string as the bind DN, so uid and connectorArg together must name
	 * the bind user.
	 */
	private String buildDn(String uid, String connectorArg) {
		return unnamed.A.F("") + uid + unnamed.A.F("") + connectorArg;
	}

	@Override
	public List<String> listMembers(String dn) throws CodedException {
		return new ArrayList<String>();
	}

	@Override
	public List<DirectoryEntry> searchUsers(String connectorLine,
			String bindDn, String bindPwd, String filter,
			List<LdapEntry> outCache) throws CodedException {
		return null;
	}

	@Override
	public List<String[]> searchRecords(String dn, String uid, String pwd,
			String connectorArg) throws CodedException {

		List<String[]> v = new ArrayList<String[]>();
		// No directory is contacted; the list always holds one row of two strings, the second
		// ending with connectorArg.
		String[] users = { unnamed.A.F(""), unnamed.A.F("") + connectorArg };
		v.add(users);
		return v;
	}

	// Opens a context on the given host, binding with simple authentication as uid within base
	private DirContext openLdapContext(String rawUrl, String uid, String pwd,
			String base) throws NamingException {

		// An empty password would make the simple bind unauthenticated
		if (pwd.isEmpty()) {
			// Thrown as a NamingException subtype, so each caller treats it like any other bind
			// failure; a null pwd instead throws NullPointerException at isEmpty.
			throw new AuthenticationException("No password for " + uid);
		}

		rawUrl = "ldap://" + rawUrl;

		String binddn = buildDn(uid, base);

		Properties env = new Properties();
		// The keys are returned by unnamed.A.F; the values set below are the URL, the simple
		// mechanism, the DN from buildDn and pwd.
		env.put(unnamed.A.F(""),
				unnamed.A.F(""));

		env.put(unnamed.A.F(""), rawUrl);
		env.put(unnamed.A.F(""), "simple");
		env.put(unnamed.A.F(""), binddn);
		env.put(unnamed.A.F(""), pwd);

		// Creating the context performs the bind, so credential errors surface from this call; no
		// request controls are passed.
		return new InitialLdapContext(env, null);
	}

	@Override
	public LdapEntry findEntry(String key, String pwd, String methodType,
			String dn, String base) {

		// This implements similar search as authenticate and returns an ldap
		// entry populated, so that it can be extracted
		String searchBase = unnamed.A.F("") + key + unnamed.A.F("") + base;

		try {
			// dn is used as the host part of the URL.
			DirContext ctx = openLdapContext(dn, key, pwd, base);
			SearchControls ctls = new SearchControls();
			ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			NamingEnumeration<?> results = ctx.search(searchBase,
					unnamed.A.F(""), ctls);

			while (results.hasMoreElements()) {
				SearchResult sr = (SearchResult) results.next();
				Attributes attrs = sr.getAttributes();
				LdapEntry entry = new LdapEntry();

				if (attrs != null) {
					boolean matchFound = false;
					// Get a list of ldap attributes
					String attrId, attrValue;
					for (NamingEnumeration<?> ae = attrs.getAll(); ae
							.hasMoreElements();) {
						Attribute attr = (Attribute) ae.next();

						attrId = attr.getID();
						attrValue = (String) attr.get(0);

						if (null == attrValue)
							continue;

						if (attrId.equalsIgnoreCase("mail")) {
							for (NamingEnumeration<?> vale = attr.getAll(); vale
									.hasMoreElements();) {
								String value = vale.nextElement()
										.toString();
								// Mail is handled as in searchEntries, so the returned entry's
								// distinguishedName is its first mail value.
								if (entry.distinguishedName == null)
									entry.distinguishedName = value;
								else
									entry.addTag(value);
							}

						} else if (attrId.equalsIgnoreCase("uid")) {
							entry.setUid(attrValue.toString());
							if (entry.getUid().equalsIgnoreCase(key)) {
								matchFound = true;
							}
						} else if (attrId.equalsIgnoreCase("displayName"))
							entry.setDisplayName(attrValue.toString());
						else if (attrId.equalsIgnoreCase("givenName"))
							entry.setEmail(attrValue.toString());
					}

					// Returns the first entry whose uid equals key ignoring case; null results
					// when none matches or after any NamingException, which is only logged.
					if (matchFound) {
						ctx.close();
						return entry;
					}

				}
			}
			ctx.close();

		} catch (NamingException e) {
			PerfLog.log3(PerfLog.DEBUG, "LdapCommunication", unnamed.A.F("") + e.getMessage());
			PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") + e.getMessage());
		}
		return null;
	}

	@Override
	public List<String> listGroups(String host, String uid, String pwd,
			String base) throws CodedException {

		List<String> a_return = new ArrayList<String>();

		List<LdapEntry> v = searchEntries(host, uid, pwd, base);

		for (int i = 0; i < v.size(); i++) {
			LdapEntry entry = v.get(i);
			// Entries without a distinguished name are skipped, so the result can be shorter than
			// the search result.
			if (v.get(i).getDistinguishedName() != null)
				a_return.add(entry.getDistinguishedName());
		}
		return a_return;

	}
}
