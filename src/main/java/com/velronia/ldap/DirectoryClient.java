/*
 * Collects JNDI connection settings in one shared environment table and runs subtree searches over
 * a directory, turning each search result into a list, user, group or contact object. Callers set
 * the provider URL, credentials, search base and filter through the setters before searching. Each
 * find method writes its own returned-attribute list into the one shared SearchControls and hands
 * it, with this client, to a fresh LdapSearch, which opens its own context from the environment.
 * Each result's attributes are walked value by value and copied onto the new object by
 * case-insensitive attribute-name matches, with some values first passed through validateEmail. A
 * NamingException while iterating ends the walk and returns what was gathered; failures opening or
 * starting a search surface as LdapException.
 */
package com.velronia.ldap;

import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import unnamed.StringDecoder;

public class DirectoryClient {

	/**
	 * Filled by the constructor and setters and read by connect, by every LdapSearch and by
	 * getEnvironmentText; getEnvironment hands out this same table, so changes made through it
	 * reach later searches.
	 */
	private Hashtable<String, String> environment = new Hashtable<String, String>();
	private DirContext context;
	/**
	 * One SearchControls reused by every find method: each overwrites the returned attributes,
	 * while the scope and time limit set in the constructor stay in place.
	 */
	private SearchControls searchControls = new SearchControls();
	private String bindUser;
	private String searchBase;
	/**
	 * Empty until setSearchFilter is called; the find methods pass it to the search unchanged.
	 */
	private String searchFilter = "";
	/**
	 * Only read and written through its own getter and setter; setProviderUrl writes to the
	 * environment, not to this field.
	 */
	private String serverUrl;
	
	/**
	 * Demonstration run: configures the client, connects, then lists the groups and contacts found
	 * under a search base, printing each contact with its matched flag and extracted domain.
	 */
	public static void main(String[] args) {
		DirectoryClient m = new DirectoryClient();
		m.setProviderUrl(StringDecoder.decode(""));

		m.setEnvironmentEntry(StringDecoder.decode(""), "");
		m.setCredentials("");
		try {

			// Bind to server before any operation is performed
			m.connect();

			// Find all groups in the given search base
			m.setSearchBase(StringDecoder.decode(""));
			m.setSearchFilter("");
			Vector<DirectoryEntry> groups = m.findGroups();
			System.out.println(StringDecoder.decode("") + groups.size());
			for (int i = 0; i < groups.size(); i++)
				System.out.println(StringDecoder.decode("") + groups.get(i));

			// Find all contacts in the given search base
			m.setSearchFilter(StringDecoder.decode(""));
			List<LdapEntry> contacts = m.findContacts();
			for (int i = 0; i < contacts.size(); i++) {
				System.out.println(StringDecoder.decode("") + contacts.get(i));
				LdapEntry contact = contacts.get(i);
				System.out.println(StringDecoder.decode("") + contact.isMatched());
				System.out.println(StringDecoder.decode("") + contact.extractDomain());
			}
			
		} catch (LdapException e) {
			// Any LdapException from connect or a search ends the run after printing the trace.
			e.printStackTrace();
		}
	}

	/**
	 * Conntect to ldap. Client configuraiton should be already in place.
	 * @throws LdapException
	 */
	public void connect() throws LdapException {
		// The NamingException's toString, which includes its class name, becomes the LdapException
		// message; the resulting context is used only by disconnect, since the finders open their
		// own through LdapSearch.
		try {
			context = new InitialDirContext(environment);
		} catch (NamingException e) {
			throw new LdapException(e.toString());
		}
	}

	public void disconnect() throws LdapException {
		try {
			// Requires a successful connect first, because context stays null until then; unlike
			// connect, only the exception message is kept here.
			context.close();
		} catch (NamingException e) {
			throw new LdapException(e.getMessage());
		}
	}

	/**
	 * Builds one NameValuePair per result, setting its name and value from the two requested
	 * attributes; if an attribute holds several values, the last one wins because each value
	 * overwrites the one before.
	 */
	public Vector<NameValuePair> findDistributionLists() throws LdapException {
		String attributes[] = { "",
				StringDecoder.decode("") };

		// Replaces the shared controls' returned attributes, so this list stays in force for later
		// searches until another finder replaces it.
		searchControls.setReturningAttributes(attributes);

		Vector<NameValuePair> lists = new Vector<NameValuePair>();
		Attributes attribs = null;
		NamingEnumeration enumer = null;
		try {
			LdapSearch m = new LdapSearch(this, searchControls);
			// The loop has no step expression: it advances through next() in its body and leaves
			// only by returning once hasMore is false, or through an exception.
			for (enumer = m.search(searchFilter, searchBase); enumer != null;) {
				if (!enumer.hasMore())
					return lists; // We got all lists
				// Get each object
				SearchResult sr = (SearchResult) enumer.next();
				attribs = sr.getAttributes();
				NameValuePair m2 = new NameValuePair();
				// A result whose attribute set is null adds no entry at all.
				if (attribs != null) {
					for (NamingEnumeration enum2 = attribs.getAll(); enum2.hasMoreElements();) {
						Attribute a = (Attribute) enum2.next();
						String attributeName = a.getID();
						// Now extract each value
						for (Enumeration enum3 = a.getAll(); enum3.hasMoreElements();) {
							String attributeValue = (String) enum3.nextElement();
							// Update the list object with all the attribute - value combinations
							if (attributeName.equalsIgnoreCase(""))
								m2.setName(attributeValue);
							if (attributeName.equalsIgnoreCase(StringDecoder.decode("")))
								m2.setValue(attributeValue);
						}
					}
					// We have built one list. Add it to the vector
					lists.add(m2);
				}
			}
		} catch (NamingException e) {
			// Return what was collected so far
		} catch (LdapException ldapException) {
			// Rewraps the LdapException from LdapSearch with only its message, so the original
			// stack trace is not carried along.
			throw new LdapException(ldapException.getMessage());
		}
		// Reached when the search returned null or a NamingException cut the iteration short; a
		// normal end returns from inside the loop.
		return lists;
	}

	/**
	 * Requests twelve attributes and maps each result onto an LdapEntry2, using the same iteration
	 * shape as findDistributionLists; every value is tested against every name check in turn.
	 */
	public Vector<LdapEntry2> findUsers() throws LdapException {
		String attributes[] = { StringDecoder.decode(""),
										StringDecoder.decode(""),
										StringDecoder.decode(""),
										"",
										StringDecoder.decode(""),
										StringDecoder.decode(""),
										StringDecoder.decode(""),
										StringDecoder.decode(""),
										StringDecoder.decode(""),
										StringDecoder.decode(""),
										StringDecoder.decode(""),
										StringDecoder.decode("")};
		searchControls.setReturningAttributes(attributes);

		Vector<LdapEntry2> users = new Vector<LdapEntry2>();
		Attributes attribs = null;
		NamingEnumeration enumer = null;
		try {
			LdapSearch m = new LdapSearch(this, searchControls);
			for (enumer = m.search(searchFilter, searchBase); enumer != null;) {
				if (!enumer.hasMore())
					return users; // We got all users
				// Get each object
				SearchResult sr = (SearchResult) enumer.next();
				attribs = sr.getAttributes();
				LdapEntry2 ldu = new LdapEntry2();
				if (attribs != null) {
					for (NamingEnumeration enum2 = attribs.getAll(); enum2.hasMoreElements();) {
						Attribute a = (Attribute) enum2.next();
						// Now extract each value
						String attributeName = a.getID();
						for (Enumeration enum3 = a.getAll(); enum3.hasMoreElements();) {
							String attributeValue = (String) enum3.nextElement();
							// Set fresh for each value; because && short-circuits, validateEmail
							// runs only after the attribute name has matched, and the variable
							// holds the lower-cased address it returned.
							String possibleEmailAddress = null;
							
							// Update the user object with all the attribute - value combinations
							if (attributeName.equalsIgnoreCase(StringDecoder.decode("")))
								ldu.setDn(attributeValue);
							// Values that fail validateEmail are dropped silently; accepted ones
							// are stored lower-cased, exactly as validateEmail returns them.
							if (attributeName.equalsIgnoreCase(StringDecoder.decode(""))
								&&
								(possibleEmailAddress = validateEmail(attributeValue)) != null
								)
								ldu.addMembership(possibleEmailAddress);

							if (attributeName.equalsIgnoreCase(StringDecoder.decode("")))
								ldu.setName(attributeValue);
							if (attributeName.equalsIgnoreCase(""))
								ldu.setUid(attributeValue);
							if (attributeName.equalsIgnoreCase(StringDecoder.decode(""))
									&&
									(possibleEmailAddress = validateEmail(attributeValue)) != null)
								ldu.setEmail(possibleEmailAddress);
							if (attributeName.equalsIgnoreCase(StringDecoder.decode(""))
									&&
									(possibleEmailAddress = validateEmail(attributeValue)) != null)
								ldu.setDepartment(possibleEmailAddress);
							if (attributeName.equalsIgnoreCase(StringDecoder.decode(""))
									&&
								(possibleEmailAddress = validateEmail(attributeValue)) != null)
								ldu.setLogin(possibleEmailAddress);
							if (attributeName.equalsIgnoreCase(StringDecoder.decode(""))
									&&
									(possibleEmailAddress = validateEmail(attributeValue)) != null)
								ldu.setCommonName(possibleEmailAddress);
							// Unlike the checks above, these setters copy the raw value without
							// validation.
							if (attributeName.equalsIgnoreCase(StringDecoder.decode("")))
								ldu.setMail(attributeValue);
							if (attributeName.equalsIgnoreCase(StringDecoder.decode("")))
								ldu.addGroup(attributeValue);
							if (attributeName.equalsIgnoreCase(StringDecoder.decode("")))
								ldu.setTitle(attributeValue);
							if (attributeName.equalsIgnoreCase(StringDecoder.decode("")))
								ldu.setDisplayName(attributeValue);
						}
					}
				
					// Success! We have built one user. Add it to the vector
					users.add(ldu);
				}
			}
		} catch (NamingException e) {
			// Return what was collected so far
		} catch (LdapException ldapException) {
			throw new LdapException(ldapException.getMessage());
		}
		return users;
	}

	/**
	 * Maps each result onto a DirectoryEntry's fields directly; single-valued fields keep the last
	 * value seen, while aliases collect every value, and only entries whose organizationalUnit
	 * ends up non-empty are kept.
	 */
	public Vector<DirectoryEntry> findGroups() throws LdapException {
		String attributes[] = { StringDecoder.decode(""),
										StringDecoder.decode(""),
										StringDecoder.decode(""),
										StringDecoder.decode(""),
										""};
		searchControls.setReturningAttributes(attributes);

		Vector<DirectoryEntry> groups = new Vector<DirectoryEntry>();
		Attributes attribs = null;
		NamingEnumeration enumer = null;
		try {
			LdapSearch m = new LdapSearch(this, searchControls);
			for (enumer = m.search(searchFilter, searchBase); enumer != null;) {
				if (!enumer.hasMore())
					return groups; // We got all groups
				// Get each object
				SearchResult sr = (SearchResult) enumer.next();
				attribs = sr.getAttributes();
				DirectoryEntry ldg = new DirectoryEntry();
				if (attribs != null) {
					for (NamingEnumeration enum2 = attribs.getAll(); enum2.hasMoreElements();) {
						Attribute a = (Attribute) enum2.next();
						// Now extract each value
						String attributeName = a.getID();
						for (Enumeration enum3 = a.getAll(); enum3.hasMoreElements();) {
							String attributeValue = (String) enum3.nextElement();
							
							// Update the group object with all the attribute - value combinations
							if (attributeName.equalsIgnoreCase(StringDecoder.decode("")))
								ldg.cn = attributeValue;
							if (attributeName.equalsIgnoreCase(StringDecoder.decode("")))
								ldg.dn = attributeValue;
							if (attributeName.equalsIgnoreCase(StringDecoder.decode("")))
								ldg.displayName = attributeValue;
							if (attributeName.equalsIgnoreCase(""))
								ldg.organizationalUnit = attributeValue;
							if (attributeName.equalsIgnoreCase(StringDecoder.decode("")))
								ldg.aliases.add(attributeValue);
						}
					}
					// Success! We have built one group. Add it to the vector
					// Discard all groups without an organizational unit.
					if (ldg.organizationalUnit != null && ldg.organizationalUnit.length() > 0)
						groups.add(ldg);
				}
			}
		} catch (NamingException e) {
			// Return what was collected so far
		} catch (LdapException ldapException) {
			throw new LdapException(ldapException.getMessage());
		}
		return groups;
	}
	
	/**
	 * Builds an LdapEntry per result and keeps it only if distinguishedName, displayName or uid
	 * was set; it returns an ArrayList, where the other finders return a Vector.
	 */
	public List<LdapEntry> findContacts() throws LdapException {
		String attributes[] = { 
				StringDecoder.decode(""),
				"",
										"",
										"",
										StringDecoder.decode(""),
										StringDecoder.decode(""),
										StringDecoder.decode("")
		};
		searchControls.setReturningAttributes(attributes);

		List<LdapEntry> contacts = new ArrayList<LdapEntry>();
		Attributes attribs = null;
		NamingEnumeration enumer = null;
		try {
			LdapSearch m = new LdapSearch(this, searchControls);
			for (enumer = m.search(searchFilter, searchBase); enumer != null;) {
				if (!enumer.hasMore())
					return contacts; // We got all contacts
				// Get each object
				SearchResult sr = (SearchResult) enumer.next();
				attribs = sr.getAttributes();
				LdapEntry contact = new LdapEntry();
				if (attribs != null) {
					for (NamingEnumeration enum2 = attribs.getAll(); enum2.hasMoreElements();) {
						Attribute a = (Attribute) enum2.next();
						// Now extract each value
						String attributeName = a.getID();
						for (Enumeration enum3 = a.getAll(); enum3.hasMoreElements();) {
							String attributeValue = (String) enum3.nextElement();
							String possibleEmailAddress = null;
							
							// Update the contact object with all the attribute - value combinations
							if (attributeName.equalsIgnoreCase(""))
								contact.distinguishedName = attributeValue;

							if (attributeName.equalsIgnoreCase(StringDecoder.decode("")))
								contact.uid = attributeValue;
							if (attributeName.equalsIgnoreCase(""))
								contact.displayName = attributeValue;

							// Null or empty values skip the splitting entirely.
							if (attributeName.equalsIgnoreCase(StringDecoder.decode(""))
									&&
									attributeValue != null && ! attributeValue.isEmpty()) {
								try {
									// Split the value and keep the parts that carry the wanted prefix
									String[] mail = attributeValue.toString().split(StringDecoder.decode(""));
									for (String usingEachEmail : mail)
										if (usingEachEmail.toLowerCase().startsWith(StringDecoder.decode("")))
											contact.addAttribute(usingEachEmail.substring(3).trim());
								} catch (Throwable t) {
									// A failure while splitting is logged with its message, and
									// the remaining attributes of the contact are still processed.
									PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + t.getMessage());
								}
							}
							if (attributeName.equalsIgnoreCase(StringDecoder.decode("")))
								contact.addGroup(attributeValue);
							// setEmail takes the raw value; only the last check below goes through
							// validateEmail.
							if (attributeName.equalsIgnoreCase(StringDecoder.decode("")))
								contact.setEmail(attributeValue);
							if (attributeName.equalsIgnoreCase(StringDecoder.decode(""))
									&&
									(possibleEmailAddress = validateEmail(attributeValue)) != null
									)
								contact.addTag(possibleEmailAddress);
						}
					}
					// Success! We have build one contact. Add it to the list
					if (contact.distinguishedName != null || contact.displayName != null || contact.uid != null)
						contacts.add(contact);
				}
			}
		} catch (NamingException e) {
			// Return what was collected so far
		} catch (LdapException ldapException) {
			throw new LdapException(ldapException.getMessage());
		}
		return contacts;
	}

/**
 * If the String is a valid email address made of at least two tokens,
 * then this method returns the email address in *low case*, otherwise it
 * returns null
 * 
 * @param emailAddressTextCode
 * @return
 */
	private String validateEmail(String emailAddressTextCode) {
		// Null or blank input returns null before any parsing.
		if (emailAddressTextCode == null || emailAddressTextCode.trim().length() == 0)
			return null;

		// Lower-casing first makes every returned address lower-case and makes the prefix test
		// below case-insensitive.
		emailAddressTextCode = emailAddressTextCode.toLowerCase();

		// Only this one assignment depends on the if: when it applies, only the text after the
		// first occurrence of the second decoded string is kept, and the parsing below runs for
		// every non-blank input.
		if (emailAddressTextCode.startsWith(StringDecoder.decode("")))
			emailAddressTextCode = emailAddressTextCode.substring(emailAddressTextCode.indexOf(StringDecoder.decode("")) + 1);
			// Check if this is a valid email address
			try {
				// Strict parsing throws AddressException on malformed text; the token count then
				// requires at least two pieces, and either failure ends in the null return.
				InternetAddress.parse(emailAddressTextCode, true);
				if (new StringTokenizer(emailAddressTextCode, StringDecoder.decode("")).countTokens() < 2)
					throw new AddressException();
				// Return the email address in low case
				return emailAddressTextCode;
			} catch (AddressException ae) {
			}
		return null;
	}

	/**
	 * Seeds three environment entries, then sets subtree scope and a 100 millisecond time limit on
	 * the shared controls; setters called afterwards can replace entries stored under the same
	 * keys.
	 */
	public DirectoryClient() {
		environment.put(StringDecoder.decode(""), StringDecoder.decode(""));
		environment.put(StringDecoder.decode(""), StringDecoder.decode(""));
		environment.put(StringDecoder.decode(""), "");
		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		searchControls.setTimeLimit(100);
	}

	public void setSearchFilter(String s) {
		searchFilter = s;
	}
	public void setCredentials(String credentials) {
		// Affects only contexts created after this call, since connect and LdapSearch read the
		// environment when they build theirs.
		environment.put(StringDecoder.decode(""), credentials);
	}
	public void setProviderUrl(String s) {
		// A null URL leaves the environment as it was.
		if (s == null)
			return;
		
		if (s.endsWith(StringDecoder.decode(""))) {
			environment.put(StringDecoder.decode(""), "" + s);
		} else
			environment.put(StringDecoder.decode(""), "" + s);
		
	}
	public void setBindUser(String value) {
		bindUser = value;
	}
	public void setSearchBase(String value) {
		searchBase = value;
	}
	public void setEnvironmentEntry(String key, String value) {
		environment.put(StringDecoder.decode(""), key);
	}
	/**
	 * A helpful function for debugging
	 * @return the enviornment associated with the ldap connection.
	 */
	public String getEnvironmentText() {
		// Passes null where LdapSearch passes its exclusion set.
		return FileUtils2.formatMap(environment, null);
	}
	
	public String getSearchFilter() {
		return searchFilter;
	}
	public String getServerUrl() {
		return serverUrl;
	}
	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}
	public String getBindUser() {
		return bindUser;
	}
	/**
	 * Returns the live table rather than a copy; LdapSearch builds its context from it.
	 */
	public Hashtable<String, String> getEnvironment() {
		return environment;
	}
	public String getSearchBase() {
		return searchBase;
	}
	
}
