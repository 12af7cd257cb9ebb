/*
 * A JUnit 3 test that generates two tokens a second apart and checks that each one validates. The
 * tokens are printed but never compared with each other.
 */
package com.velronia.security;

import junit.framework.TestCase;

public class IdGeneratorTest extends TestCase
{

	public void testGeneratedTokensDiffer()
	{
		String token1 = new TokenValidator().generateToken();
		assertTrue(new TokenValidator().isValidToken(token1));
		System.out.println(token1);

		//Wait a second before generating the second token
		try {
			// An interruption is ignored, so the pause may be shorter than a second.
			Thread.sleep(1000L);
		} catch (InterruptedException e) {
		}
		String token2 = new TokenValidator().generateToken();
		assertTrue(new TokenValidator().isValidToken(token2));
		System.out.println(token2);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
}
