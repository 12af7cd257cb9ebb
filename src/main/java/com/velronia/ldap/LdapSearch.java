/*
 * Opens an LDAP context from a DirectoryClient's environment and runs searches with the controls
 * it was given. When the LdapCommunication log is enabled, the environment is traced first, using
 * an exclusion set that a system property can clear. Each instance holds one context, and search
 * reuses it.
 */
package com.velronia.ldap;

import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;

import java.util.HashSet;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import unnamed.StringDecoder;

public class LdapSearch {

	private SearchControls searchControls;
	private LdapContext ldapContext;

	public LdapSearch(DirectoryClient m, SearchControls searchControls) throws LdapException {
		try {
			if (PerfLog.isEnabled("LdapCommunication")) { // Trace the connection environment
				// The exclusion set is passed to formatMap so that the listed key is treated
				// differently in the trace; setting it to null below removes that.
				Set<String> excludes = new HashSet<String>();
				excludes.add(StringDecoder.decode(""));
				// A system property can turn off the exclusion
				if (System.getProperty(StringDecoder.decode(""), "false").equals(StringDecoder.decode("")))
					excludes = null;
				PerfLog.log3(PerfLog.DEBUG, "LdapCommunication", 
						StringDecoder.decode("") + FileUtils2.formatMap(m.getEnvironment(), excludes));
			}
			this.searchControls = searchControls;
			// Built after the trace, so the logged environment is the one the context uses; naming
			// failures become LdapException with the exception's toString.
			ldapContext = new InitialLdapContext(m.getEnvironment(), null);
		} catch (NamingException e) {
			throw new LdapException(e.toString());
		}
	}

	public NamingEnumeration<SearchResult> search(String searchFilter, String searchBase) throws LdapException {
		try {
			// The JNDI call takes the base first and the filter second, the reverse of this
			// method's parameter order.
			return ldapContext.search(searchBase, searchFilter, searchControls);
		} catch (NamingException e) {
			throw new LdapException(e.toString());
		}
	}
}
