/*
 * Checks whether an email address has an entry in an LDAP directory. The constructor parses the
 * address. verifyUser builds a DirectoryClient configuration, and openContext opens an
 * InitialDirContext and runs a one-result subtree search. The search filter is built from the
 * escaped local part and full address. checkResults then inspects that hit, and closeConnection
 * releases the enumeration and context in a finally block. The results, context and found fields
 * carry state between these steps, so openContext must run before checkResults.
 */
package com.velronia.ldap;

import com.velronia.util.FileUtils2;
import com.velronia.errors.CodedException;
import com.velronia.license.log.PerfLog;

import unnamed.StringDecoder;

import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;

import javax.mail.internet.AddressException;
import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.net.ssl.SSLHandshakeException;

public class LdapConnection {
   
    /**
     * Set by openContext's search and read by checkResults; closeConnection closes it but leaves
     * the reference in place.
     */
    private NamingEnumeration<SearchResult> results;
    /**
     * Opened in openContext and held open until closeConnection runs in verifyUser's finally
     * block.
     */
    private DirContext context;
    /**
     * Set to false only in the constructor, so once a check sets it true it stays true for later
     * verifyUser calls on the same instance.
     */
    private boolean found;
    private String address;
    /**
     * Supplies the local part, the full address and the formatted domain used for the bind user
     * and the search filter.
     */
    private EmailAddress parsedAddress;

    /**
     * Returns false when no search has run or the search returned nothing. Otherwise it reads only
     * the first hit, which is the only one the count limit of 1 allows. found becomes true if any
     * attribute ID matches either of two decoded names, or if exactly two attributes came back.
     */
    private boolean checkResults() throws NamingException {
        if (results == null)
            return (false);

        try {
            if (!results.hasMoreElements())
                return (false);
            // Get object and attributes
            SearchResult sr = results.next();
            Attributes attributes = sr.getAttributes();

            // Check the attribute IDs
            for (NamingEnumeration ne1 = attributes.getAll();
                 ne1.hasMore();) {
                Attribute attr = (Attribute) ne1.next();

                if (attr.getID().equalsIgnoreCase(StringDecoder.decode("")) ||
                    attr.getID().equalsIgnoreCase(StringDecoder.decode("")))
                    found = true;
            }

            // Two attributes returned: assume the user is good.
            if( attributes.size() == 2 ) {
            		found = true;
            }
            
        } catch (PartialResultException e) {
           	// A partial result is only logged at debug level, and the current found value is
           	// returned.
           	PerfLog.log3(PerfLog.DEBUG, this, e.getMessage() );
        } catch (NullPointerException npe) {
        }
            return found;
    }

    /**
     * Parsing happens here, so an address EmailAddress rejects fails with a CodedException
     * carrying the same message, before any directory access.
     */
    public LdapConnection(String address) throws CodedException {
        this.address = address;
        found = false;
        
        try {
			this.parsedAddress = new EmailAddress( address );
		} catch (AddressException e) {
			throw new CodedException( e.getMessage(), e );
		}
    }

    /**
     * Runs two verifyUser calls with decoded arguments and a null serverUrl, so each derives its
     * search base from the address. It prints one of two messages per result, or the
     * CodedException message.
     */
    public static void main(String[] args) {

        try {
            LdapConnection ldap = new LdapConnection(StringDecoder.decode(""));
            boolean result = ldap.verifyUser(StringDecoder.decode(""), StringDecoder.decode(""),
                                           "", StringDecoder.decode(""), null);
            if (result)
                System.out.println(StringDecoder.decode(""));
            else
                System.out.println(StringDecoder.decode(""));
            ldap = new LdapConnection(StringDecoder.decode(""));
            result = ldap.verifyUser(StringDecoder.decode(""), StringDecoder.decode(""),
                                           "", StringDecoder.decode(""), null);
            if (result)
                System.out.println(StringDecoder.decode(""));
            else
                System.out.println(StringDecoder.decode(""));
        } catch (CodedException ae) {
            System.out.println("" + ae.getMessage());
        }
    }

    /**
     * Searches the directory for this connection's address.
     * 
     * @param serverUrl when null, derived from the parsed address
     * @return true if a matching entry was found
     * @throws CodedException
     */
    public boolean verifyUser(String toAddr, String fromAddr, String credentials, String providerUrl, String serverUrl) throws CodedException {
		// When a decoded system property is set, addresses starting with either of two decoded
		// prefixes get a fixed answer without contacting the directory. This return happens before
		// the try, so closeConnection is not involved.
		if ( System.getProperty(StringDecoder.decode("") ) != null ){
			if ( address.startsWith(StringDecoder.decode(""))  ) return true;
			if ( address.startsWith(StringDecoder.decode(""))  ) return false;
		}

		PerfLog.log3( PerfLog.DEBUG, "" , StringDecoder.decode("") + fromAddr + StringDecoder.decode("") + toAddr + StringDecoder.decode("") + providerUrl + StringDecoder.decode("") + serverUrl);

        // toAddr is stored as the configuration's server URL. getServerUrl later feeds
        // formatDomain, both here and in openContext.
        DirectoryClient ldapConfig = new DirectoryClient();
        ldapConfig.setProviderUrl(providerUrl);
        ldapConfig.setServerUrl(toAddr);
        ldapConfig.setCredentials(credentials);

        try {
            // A null serverUrl, or a decoded property equal to a decoded value, replaces it with a
            // domain formatted from the parsed address. The result becomes the bind user, which
            // openContext uses as the search base.
            if( serverUrl==null || System.getProperty( StringDecoder.decode(""), "").equals( StringDecoder.decode("") ) ) serverUrl = parsedAddress.formatDomain( ldapConfig.getServerUrl() );
            ldapConfig.setBindUser(serverUrl);
            ldapConfig.setEnvironmentEntry(fromAddr, serverUrl);
            PerfLog.log3( PerfLog.DEBUG, "", StringDecoder.decode("") );

            // Print out the environment that we are using to gain access to the directory
            if ( PerfLog.isDebugEnabled2("") ){
            	Set<String> ldapEnvironmentExclude = new HashSet<String>();

            	ldapEnvironmentExclude.add( StringDecoder.decode("") );
            	// This setting passes null instead of the exclusion set to FileUtils2.describe.
            	if ( System.getProperty( StringDecoder.decode("") , "").equals( StringDecoder.decode("") )  ) {
            		ldapEnvironmentExclude = null;
            	}
        		PerfLog.log3( PerfLog.DEBUG, "", StringDecoder.decode("")	+ FileUtils2.describe( ldapConfig.getEnvironment(), ldapEnvironmentExclude ) );
            }

            // Must precede checkResults, which reads the results field this call fills.
            openContext(ldapConfig);

            boolean result = checkResults();

    		if ( !this.address.startsWith("") ) {
    				PerfLog.log3( PerfLog.DEBUG, "", StringDecoder.decode("") + this.address + StringDecoder.decode("") + result);
   			}
            
            return result;
        } catch (CommunicationException ce) {
        	// Errors are split by root cause. An unknown host is rethrown without the cause
        	// attached, an SSL handshake failure adds the root cause's message, and any other
        	// communication error is wrapped with its cause.
        	if (ce.getRootCause() != null && ce.getRootCause() instanceof UnknownHostException){
        		throw new CodedException( StringDecoder.decode("") + ce.getMessage() );
        	}
            if (ce.getRootCause() != null && ce.getRootCause() instanceof SSLHandshakeException ){
            	throw new CodedException( StringDecoder.decode("") + ce.getRootCause().getMessage() + StringDecoder.decode("") + ce.getMessage(), ce);
            }

            throw new CodedException( StringDecoder.decode("") + ce.getMessage(), ce );
        } catch (NamingException ae) {
        	// Other naming errors are logged with their class name and then wrapped with the cause
        	// kept.
        	PerfLog.log3( PerfLog.DEBUG, "", StringDecoder.decode("") + ae.getClass().getName() + StringDecoder.decode("") );
            throw new CodedException( StringDecoder.decode("") + ae.getMessage(), ae );
        } finally {
            // Runs on every path out of the try, including the normal return, so the context
            // opened by openContext is released.
            closeConnection();
        }
    }

    /**
     * Closes the enumeration before the context. A NamingException from either close ends the
     * method quietly, so context.close is skipped if results.close throws.
     */
    private void closeConnection() {
        try {
            if (results != null) {
                results.close();
            }

            if (context != null) {
                context.close();
            }
        } catch (NamingException ne) {
            return;
        }
    }

    /**
     * Replaces the five characters with special meaning in LDAP search filters with a backslash
     * and two hex digits in one pass, so added backslashes are never escaped again. For example,
     * a*b(c) becomes a\2ab\28c\29. Null returns null.
     */
    private static String escapeFilterValue(String value) {
        if (value == null) return null;
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private void openContext(DirectoryClient ldapConfig) throws CommunicationException, NamingException {
		PerfLog.log3( PerfLog.DEBUG, "", StringDecoder.decode("") );
		// The environment comes entirely from the DirectoryClient that verifyUser configured.
		context = new InitialDirContext(ldapConfig.getEnvironment());
		PerfLog.log3( PerfLog.DEBUG, "", StringDecoder.decode("") );

		SearchControls controls         = new SearchControls();
		String[]       returningAttribs = {
			        StringDecoder.decode(""), StringDecoder.decode("")
			};

			controls.setReturningAttributes(returningAttribs);
			// At most one entry is returned, matching checkResults, which reads only the first.
			controls.setCountLimit(1);
	        // Searches the whole subtree below the bind user name passed as the base at the search
	        // call.
	        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

			Attributes matchAttribs = new BasicAttributes(true);
			matchAttribs.put(new BasicAttribute(StringDecoder.decode(""), parsedAddress.getLocalPart()));
			matchAttribs.put(new BasicAttribute(StringDecoder.decode(""), StringDecoder.decode("")+parsedAddress.getAddress()));

			// Both user-supplied parts are escaped, so characters such as parentheses or asterisks
			// in the address cannot change the filter's structure.
			String filter = StringDecoder.decode("") + escapeFilterValue(parsedAddress.getLocalPart()) 
					+ StringDecoder.decode("") + escapeFilterValue(parsedAddress.getAddress()) + StringDecoder.decode("");
			PerfLog.log3( PerfLog.DEBUG, "", StringDecoder.decode("") + filter);

			String bindUser = ldapConfig.getBindUser();
			
			if( bindUser.equalsIgnoreCase( parsedAddress.formatDomain( ldapConfig.getServerUrl() ) ) ){
				if ( System.currentTimeMillis() == 1313 ){
					System.out.println( StringDecoder.decode("") );
				}
			}
			// Stored in the field rather than returned; the context must stay open while
			// checkResults iterates it.
			results = context.search(bindUser, filter,controls);  
    }
}
