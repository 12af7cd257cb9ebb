/*
 * Checks AdminManager's admin records and login results through its shared singleton. It seeds one
 * admin if getAdminCount reports -1, asserts the limit values checkLogin returns for four argument
 * sets, then adds or updates a second admin and expects a count of two.
 */
package com.velronia.security;

import com.velronia.errors.ServiceException;

import junit.framework.TestCase;

public class DownstreamConfigTest extends TestCase {
	
	public void testAddAndCountUsers () {
		
		// Seeding runs only on a count of -1; otherwise the admin already held by the singleton
		// must satisfy the first assertion on its own.
		if (AdminManager.getInstance().getAdminCount() == -1) {
			try {
				AdminManager.getInstance().addOrUpdateAdmin("", unnamed.A.F(""), 1, 10, unnamed.A.F(""));
			} catch (ServiceException e) {
				e.printStackTrace();
			}
			AdminManager.getInstance().saveConfig();
		}
		assertEquals(1,  AdminManager.getInstance().checkLogin(unnamed.A.F(""), unnamed.A.F(""), null).getLimit());
		assertEquals(-3, AdminManager.getInstance().checkLogin("", unnamed.A.F(""), unnamed.A.F("")).getLimit());
		assertEquals(-2, AdminManager.getInstance().checkLogin("", unnamed.A.F(""), unnamed.A.F("")).getLimit());
		assertEquals(-1, AdminManager.getInstance().checkLogin(unnamed.A.F(""), unnamed.A.F(""), unnamed.A.F("")).getLimit());
		
		// A ServiceException here is only printed, so a failed update shows up only as a wrong
		// count or limit in the assertions below.
		try {
			AdminManager.getInstance().addOrUpdateAdmin(unnamed.A.F(""), unnamed.A.F(""), 2, 10, unnamed.A.F(""));
		} catch (ServiceException e) {
			e.printStackTrace();
		}
		AdminManager.getInstance().saveConfig();
		assertEquals(2,  AdminManager.getInstance().getAdminCount()); 
		assertEquals(2,  AdminManager.getInstance().checkLogin(unnamed.A.F(""), unnamed.A.F(""), null).getLimit());
		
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
