package com.velronia.wefmanager.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The upload's CSRF check: a form token is accepted once, and refused when it comes again.
 */
public class UploadCsrfManagerTest {

	@Test
	public void tokenIsAcceptedOnlyOnce() {
		// nanoTime keeps the token unique, because the manager is one instance kept across tests.
		String token = "t" + System.nanoTime();
		// It returns true only for a token already stored: false on first use, true on the repeat.
		assertFalse(UploadCsrfManager.getInstance().checkAndStore(token));
		assertTrue(UploadCsrfManager.getInstance().checkAndStore(token));
		assertFalse(UploadCsrfManager.getInstance().checkAndStore(token + "x"));
	}
}
