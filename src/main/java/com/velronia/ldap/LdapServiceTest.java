/*
 * A single JUnit 3 test runs connectors of three ConnectorType values from ConnectorFactory
 * against a live directory. It first tests listMembers, findEntry and authenticate on the LDAP
 * connector. It then uses configured and unconfigured DIRECTORY connectors, and finally a
 * DIRECTORY_SERVICE connector with empty bind credentials. Any CodedException fails the test with
 * its message. setUp and tearDown only delegate to TestCase.
 */
package com.velronia.ldap;

import java.util.List;

import com.velronia.errors.CodedException;

import unnamed.StringDecoder;

import junit.framework.TestCase;

public class LdapServiceTest extends TestCase {

	// Test passes if it searches the ldap dir entries from a directory server
	public void testAuthentication(){
		StringDecoder.decode("");
		String domainController		= StringDecoder.decode("");
		String searchbase			= StringDecoder.decode("");
		// This value first fills the group, searchBase and username slots of the calls below, and
		// is later reassigned to searchbase.
		String serverUrl = domainController;

		try {
			LdapService ldap   = ConnectorFactory.getInstance().createConnector( ConnectorType.LDAP );
			List<String> gMembers = ldap.listMembers(serverUrl);
			assertNotNull( gMembers );

			// The property is set only around this findEntry call and reset to empty right after,
			// so the later calls run without it.
			System.setProperty( StringDecoder.decode("") , StringDecoder.decode("") );
			assertNotNull( ldap.findEntry(StringDecoder.decode("") , StringDecoder.decode(""), StringDecoder.decode(""),  serverUrl, StringDecoder.decode("")) );
			System.setProperty( StringDecoder.decode("") , "");

			// By LdapService's parameter order, serverUrl is passed here as the username being
			// authenticated.
			boolean auth = ldap.authenticate(StringDecoder.decode("") , StringDecoder.decode(""), StringDecoder.decode("") , StringDecoder.decode(""), serverUrl, StringDecoder.decode(""));
			assertTrue( auth );

			auth = ldap.authenticate(StringDecoder.decode("") , StringDecoder.decode(""), StringDecoder.decode("") , StringDecoder.decode(""), serverUrl, StringDecoder.decode(""));
			assertTrue( auth );

			// The cast needs the DIRECTORY connector to be an LdapDirectory, or a
			// ClassCastException ends the test.
			LdapService discoverer = ConnectorFactory.getInstance().createConnector(ConnectorType.DIRECTORY);
			((LdapDirectory)discoverer).configure(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));

			LdapEntry le = discoverer.findEntry(StringDecoder.decode("") , StringDecoder.decode(""), StringDecoder.decode(""),  serverUrl, StringDecoder.decode(""));
			assertNotNull( le );

			System.out.println(StringDecoder.decode("")) ;
			System.out.println(StringDecoder.decode("")) ;
			System.out.println( le.getDisplayName() + StringDecoder.decode("") + le.getDistinguishedName() );

			List<LdapEntry> list = discoverer.searchEntries( serverUrl, StringDecoder.decode("") , StringDecoder.decode("") ,  StringDecoder.decode("") );

			System.out.println(StringDecoder.decode("")) ;
			System.out.println(StringDecoder.decode("")) ;
			for (LdapEntry ldapEntry : list) {
				System.out.println( ldapEntry.getUid() + StringDecoder.decode("") + ldapEntry.getDisplayName() 
						+ StringDecoder.decode("") + ldapEntry.getDistinguishedName());

			}

			System.out.println(StringDecoder.decode(""));
			
			// A fresh connector on which configure is never called, used with an empty password
			// and then an empty bind user.
			LdapService dir = ConnectorFactory.getInstance().createConnector(ConnectorType.DIRECTORY);

			String user = StringDecoder.decode("");

			LdapEntry ldapEntry = dir.findEntry( StringDecoder.decode("") , StringDecoder.decode(""), "",  user, StringDecoder.decode("") );
			assertNotNull( ldapEntry );
			assertTrue( dir.authenticate(StringDecoder.decode("") , "", StringDecoder.decode(""),  StringDecoder.decode(""), user, StringDecoder.decode("")) );

			System.out.println(StringDecoder.decode("") );
			System.out.println(StringDecoder.decode("") );
			System.out.println( ldapEntry.getDisplayName() + StringDecoder.decode("") + ldapEntry.getDistinguishedName() );

			System.out.println(StringDecoder.decode("") );
			
			serverUrl = searchbase;
			LdapService anon = ConnectorFactory.getInstance().createConnector(ConnectorType.DIRECTORY_SERVICE);
			// Empty bind user and password; the assertion needs the search to return at least one
			// entry.
			List<LdapEntry> list2 = anon.searchEntries( serverUrl, "" , "",  StringDecoder.decode("") );
			assertTrue( list2.size() > 0 );

			System.out.println(StringDecoder.decode("")) ;
			System.out.println(StringDecoder.decode("")) ;
			for (LdapEntry ldapEntry3 : list2) {
				System.out.println( ldapEntry3.getUid() + StringDecoder.decode("") + ldapEntry3.getDisplayName() 
						+ StringDecoder.decode("") + ldapEntry3.getDistinguishedName());

			}

			ldapEntry = anon.findEntry( StringDecoder.decode("") , "", "", serverUrl, StringDecoder.decode("") );
			assertNotNull( ldapEntry );
			
			// The search base is reused as the group name for listMembers.
			String groupName = searchbase;
			gMembers = anon.listMembers(groupName);
			assertNotNull( gMembers );

			System.out.println(StringDecoder.decode("") + groupName);
			for (String member : gMembers) {
				System.out.println(member);
			}

			System.out.println(StringDecoder.decode(""));
		} catch (CodedException e) {
			fail( e.getMessage() );
		}
		
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}
	


}
