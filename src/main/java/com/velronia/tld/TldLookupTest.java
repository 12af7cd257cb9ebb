/*
 * JUnit 3 tests that run the shared PublicSuffixList instance against fixed inputs: known names
 * must resolve to an expected domain, and unknown names must resolve to null. Both tests first
 * require the table to have loaded, since an unloaded list returns null for every name.
 */
package com.velronia.tld;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class TldLookupTest extends TestCase {

  public TldLookupTest(String name) {
    super(name);
  }

  public static Test suite() {
    return new TestSuite(TldLookupTest.class);
  }

  /**
   * Each pair holds the expected domain at index 0 and the server name to look up at index 1.
   */
  String[][] domainCases = {
    { unnamed.A.F(""), unnamed.A.F("") },
    { unnamed.A.F(""), unnamed.A.F("") },
    { unnamed.A.F(""), unnamed.A.F("") },
    { unnamed.A.F(""), unnamed.A.F("") },
    { unnamed.A.F(""), unnamed.A.F("") },
    { unnamed.A.F(""), unnamed.A.F("") },
    { unnamed.A.F(""), unnamed.A.F("") },
    { unnamed.A.F(""), unnamed.A.F("") },
    { unnamed.A.F(""), unnamed.A.F("") },
    { unnamed.A.F(""), unnamed.A.F("") },
    { unnamed.A.F(""), unnamed.A.F("") },
    { unnamed.A.F(""), unnamed.A.F("") },
    { unnamed.A.F(""), unnamed.A.F("") },
    { unnamed.A.F(""), unnamed.A.F("") },
    { unnamed.A.F(""), unnamed.A.F("") },
    { unnamed.A.F(""), unnamed.A.F("") },
    { unnamed.A.F(""), unnamed.A.F("") },
    { unnamed.A.F(""), unnamed.A.F("") },
    { unnamed.A.F(""), unnamed.A.F("") },
    { unnamed.A.F(""), unnamed.A.F("") },
    { unnamed.A.F(""), unnamed.A.F("") },
    { unnamed.A.F(""), unnamed.A.F("") },
    { unnamed.A.F(""), unnamed.A.F("") },
    { unnamed.A.F(""), unnamed.A.F("") },
    { unnamed.A.F(""), unnamed.A.F("") },
    { unnamed.A.F(""), unnamed.A.F("") },
    { unnamed.A.F(""), unnamed.A.F("") }, 
  };

  /**
   * Names for which getDomain must return null.
   */
  String[] unknownDomains = {
    unnamed.A.F(""),
    unnamed.A.F(""),
    unnamed.A.F(""),
    unnamed.A.F(""),
    unnamed.A.F(""),
    unnamed.A.F(""),
    unnamed.A.F(""),
    unnamed.A.F(""),
    unnamed.A.F("")
  };

  private PublicSuffixList lookup;

  /**
   * Stops at the first pair whose resolved domain differs from the expected one.
   */
  public void testDomainLookups() {
    PublicSuffixList list = PublicSuffixList.getInstance();
    assertTrue(list.isLoaded());
    for (String[] domainCase : this.domainCases) {
      assertEquals(domainCase[0], lookup.getDomain(domainCase[1]));
    }
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    // This field and the instances fetched inside the tests are the same singleton, so the
    // isLoaded checks also cover it.
    lookup = PublicSuffixList.getInstance();
  }
  
  /**
   * Fails on the first name that resolves to a non-null domain.
   */
  public void testUnknownDomainsReturnNull() {
    PublicSuffixList list = PublicSuffixList.getInstance();
    assertTrue(list.isLoaded());
    for (String domain : this.unknownDomains) {
      assertNull(lookup.getDomain(domain));
    }
  }

}
