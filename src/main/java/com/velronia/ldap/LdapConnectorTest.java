/*
 * Runs two checks against a directory connector obtained from the ConnectorFactory singleton for
 * the DIRECTORY_SERVICE type. The first is a search that must return at least one entry, each
 * printed with its uid and display name. The second is a lookup that must return a non-null entry.
 * The fixtures need no setup beyond the TestCase defaults.
 */
package com.velronia.ldap;

import com.velronia.errors.CodedException;

import java.util.Iterator;
import java.util.List;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class LdapConnectorTest extends TestCase {

  /**
   * tearDown
   *
   * @throws Exception
   * @override tearDown in class TestCase
   */
  protected void tearDown() throws Exception {
    super.tearDown();
  }

  /**
   * testSearch
   */
  public void testSearch() {
    LdapService service = ConnectorFactory.getInstance().createConnector(ConnectorType.DIRECTORY_SERVICE);
    try {
      final List list = service.searchEntries(StringDecoder.decode(""), "admin", "password", StringDecoder.decode(""));
      assertTrue(list.size() > 0);
      final Iterator it = list.iterator();
      while(it.hasNext()) {
        final LdapEntry entry = (LdapEntry) it.next();
        System.out.println(entry.getUid() + StringDecoder.decode("") + entry.getDisplayName());
      }
    } catch(CodedException ex) {
      // A CodedException from the search fails the test with its message instead of propagating.
      fail(ex.getMessage());
    }
  }

  /**
   * testAuthenticate
   */
  public void testAuthenticate() {
    LdapService service = ConnectorFactory.getInstance().createConnector(ConnectorType.DIRECTORY_SERVICE);
    // No exceptions are caught here; assertNotNull is the only check on the result.
    LdapEntry entry = service.findEntry(StringDecoder.decode(""), "password", StringDecoder.decode(""), StringDecoder.decode(""),
        StringDecoder.decode(""));
    assertNotNull(entry);
    System.out.println(StringDecoder.decode("") + entry.getDisplayName());
  }

  /**
   * setUp
   *
   * @throws Exception
   * @override setUp in class TestCase
   */
  protected void setUp() throws Exception {
    super.setUp();
  }

}
