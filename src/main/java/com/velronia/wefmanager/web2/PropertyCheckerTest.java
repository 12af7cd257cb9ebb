/*
 * Checks that PaymentPage.isGrandfathered2 returns false both while a system property is set and
 * after it is removed.
 */
package com.velronia.wefmanager.web2;

import static unnamed.StringCodec.decode;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class PropertyCheckerTest {

  @Test
  public void testSystemPropertyRemoval () {
    PaymentPage pc = new PaymentPage();
    System.setProperty(decode(""), decode("") );
    Assert.assertFalse( pc.isGrandfathered2() );
    // Removing through getProperties deletes the key, not just empties it.
    System.getProperties().remove( decode("") );
    Assert.assertFalse( pc.isGrandfathered2() );
  }
  
  @Before
  public void setUp() throws Exception {
  }

  @After
  public void tearDown() throws Exception {
  }

}
