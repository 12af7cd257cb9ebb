/*
 * Checks, through the shared HitLimiter singleton, that eleven hits from one address with
 * HitType.c return a running count of 1 through 11, and that isListed stays false after each hit.
 * setUp and tearDown only delegate to the base class, so nothing resets the singleton between
 * tests.
 */
package com.velronia.util;

import junit.framework.TestCase;

import unnamed.StringDecoder;

/**
 * Exercises {@link HitLimiter}.
 */
public class LookupCountTest extends TestCase {

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
    }

    /**
     * The first ten lookups must report 1..10; the eleventh must report 11
     * without ever flagging itself as listed.
     */
    public void testHitCount() {
        // The expected counts start at 1, so they hold only if no earlier code in the same JVM has
        // hit this address with this type.
        String ip1 = StringDecoder.decode("");
        
        // Checking isListed after every hit shows the address stays unlisted at each count, not
        // just at the end.
        assertEquals(1, HitLimiter.getInstance().hit(ip1, HitType.c));
        assertFalse(HitLimiter.getInstance().isListed(ip1));
        assertEquals(2, HitLimiter.getInstance().hit(ip1, HitType.c));
        assertFalse(HitLimiter.getInstance().isListed(ip1));
        assertEquals(3, HitLimiter.getInstance().hit(ip1, HitType.c));
        assertFalse(HitLimiter.getInstance().isListed(ip1));
        assertEquals(4, HitLimiter.getInstance().hit(ip1, HitType.c));
        assertFalse(HitLimiter.getInstance().isListed(ip1));
        assertEquals(5, HitLimiter.getInstance().hit(ip1, HitType.c));
        assertFalse(HitLimiter.getInstance().isListed(ip1));
        assertEquals(6, HitLimiter.getInstance().hit(ip1, HitType.c));
        assertFalse(HitLimiter.getInstance().isListed(ip1));
        assertEquals(7, HitLimiter.getInstance().hit(ip1, HitType.c));
        assertFalse(HitLimiter.getInstance().isListed(ip1));
        assertEquals(8, HitLimiter.getInstance().hit(ip1, HitType.c));
        assertFalse(HitLimiter.getInstance().isListed(ip1));
        assertEquals(9, HitLimiter.getInstance().hit(ip1, HitType.c));
        assertFalse(HitLimiter.getInstance().isListed(ip1));
        assertEquals(10, HitLimiter.getInstance().hit(ip1, HitType.c));
        assertFalse(HitLimiter.getInstance().isListed(ip1));
        // The eleventh hit still counts up and stays unlisted, so the test requires that passing
        // ten hits does not list the address.
        assertEquals(11, HitLimiter.getInstance().hit(ip1, HitType.c));
        assertFalse(HitLimiter.getInstance().isListed(ip1));
    }
}
