package com.velronia.auth.twofactor;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class HandlerRegistryTest {

	/** The second login step for a user who has no verification entry fails. */
	@Test
	public void refusesACodeForAUserWithoutAnEntry() {
		assertFalse(HandlerRegistry.getInstance().verify(null, "nobody-registered", "123456"));
	}
}
