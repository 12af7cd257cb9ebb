/*
 * Checks that setIntBits and clearIntBits undo each other on an int made of two low flag bits.
 */
package com.velronia.util;

import junit.framework.TestCase;

public class BitOpsTest extends TestCase {

  int bitOne = 0x01;
  int bitTwo = 0x02;
  int bit4 = 0x04;
  int bit8 = 0x08;
  int bit16 = 0x10;
  int bit32 = 0x20;
  int bit64 = 0x40;
  int bit128 = 0x80;
  int bit256 = 0x100;
  
  protected void setUp() throws Exception {
    super.setUp();

  }

  public void testBitOps() {
    // a is 0x03; setting 0x80 gives 0x83, the same as c, and clearing 0x80 from 0x83 gives back
    // 0x03.
    int a = bitOne | bitTwo;
    int b = BitOps.setIntBits(a, bit128);
    int c = bitOne | bitTwo | bit128;
    assertEquals(c, b);
    assertEquals(a, BitOps.clearIntBits(b, bit128));

  }
  
  protected void tearDown() throws Exception {
    super.tearDown();
  }
}
