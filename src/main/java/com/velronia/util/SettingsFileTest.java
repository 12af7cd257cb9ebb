/*
 * Exercises SettingsFile after initialize. A lookup of an unset key must return null. setSetting,
 * with its third argument true, must make the value readable through getSetting, and a system
 * property is then checked. A second test sets system properties before and after initialize and
 * expects reloadIfStale to report false.
 */
package com.velronia.util;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class SettingsFileTest extends TestCase {

	public void testLookup() {
		SettingsFile sc = new SettingsFile();
		// initialize runs before any lookup.
		sc.initialize();

		assertNull(sc.getSetting(StringDecoder.decode("")));
		sc.setSetting(StringDecoder.decode(""), StringDecoder.decode(""), true);
		String s = sc.getSetting(StringDecoder.decode(""));
		assertEquals(StringDecoder.decode(""), s);
		String q = System.getProperty(StringDecoder.decode(""));
		assertEquals(StringDecoder.decode(""), q);

	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}
	
	
	public void testSystemProperty() {
	
		SettingsFile sc = new SettingsFile();
		System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		sc.initialize();
		System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		// Changing a system property after initialize must not make reloadIfStale return true.
		assertFalse(sc.reloadIfStale());
		
		assertEquals(StringDecoder.decode(""), System.getProperty(StringDecoder.decode("")));
		assertEquals(StringDecoder.decode(""), System.getProperty(StringDecoder.decode("")));
		System.out.println(StringDecoder.decode("") + sc.getLastModifiedText());
	}	

}
