/*
 * Registers a temporary admin in the AdminManager singleton and checks the codes checkLogin
 * returns through getLimit. An unknown user gives -1, a wrong password -2, and an address other
 * than the allowed one -3. A successful login returns the stored limit and count, and the user
 * name matches regardless of case.
 */
package com.velronia.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AdminLoginTest {

	@Test
	public void refusesUnknownUserWrongPasswordAndAddressOutsideTheAllowList() throws Exception {
		AdminManager admins = AdminManager.getInstance();
		admins.addOrUpdateAdmin("ops", "s3cret", 3, 1, "198.51.100.7");
		try {
			assertEquals(-1, admins.checkLogin("nobody", "s3cret", "198.51.100.7").getLimit());
			assertEquals(-2, admins.checkLogin("ops", "wrong", "198.51.100.7").getLimit());
			assertEquals(-3, admins.checkLogin("ops", "s3cret", "203.0.113.9").getLimit());
			Credential ok = admins.checkLogin("OPS", "s3cret", "198.51.100.7");
			assertEquals(3, ok.getLimit());
			assertEquals(1, ok.getCount());
			assertTrue(ok.isEnabled());
		} finally {
			// Removed in finally because the singleton would otherwise keep the entry for later
			// tests in the same JVM.
			admins.removeAdmin("ops");
		}
	}
}
