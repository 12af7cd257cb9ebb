/*
 * Stores passwords in the DownstreamPasswordManager singleton and reads them back; because
 * setPassword and getPassword both lowercase the user name, a lookup matches names that differ
 * only in case.
 */
package com.velronia.security;

import junit.framework.TestCase;

/**
 * A test suite for registering downstream passwords
 * 
 */
public class DownstreamPasswordTest extends TestCase {

 public void testSetAndGetPassword() {	

	 String userName = unnamed.A.F("");
	 String password = unnamed.A.F("");
	 
	 String found;	 
	 // This lookup runs before any set, so it passes only if the singleton already holds the
	 // entry, such as one its constructor loaded from the store file.
	 assertEquals(password, found = DownstreamPasswordManager.getInstance().getPassword(unnamed.A.F("")));

	 DownstreamPasswordManager.getInstance().setPassword(userName, password);
	 assertEquals(password, found = DownstreamPasswordManager.getInstance().getPassword(userName));
	 
	 userName = unnamed.A.F("");
	 DownstreamPasswordManager.getInstance().setPassword(userName, password);
	 assertEquals(password, found = DownstreamPasswordManager.getInstance().getPassword(unnamed.A.F("")));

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
