/*
 * Exercises the VerificationCache singleton: it is configured once, then two address verifications
 * are expected to succeed and a third to fail.
 */
package com.velronia.mail.attach;

import unnamed.StringDecoder;
import junit.framework.TestCase;

public class ConnectionCheckTest extends TestCase
{

	@Override
	protected void tearDown() throws Exception
	{
		super.tearDown();
	}

	public void testConnectionChecks()
	{
		// Configuration runs before any verifyAddress call, and every check goes through the same
		// getInstance() result.
		VerificationCache.getInstance().configure( StringDecoder.apply( "" ), 12500, 1 );
		
		assertTrue(VerificationCache.getInstance().verifyAddress( "", StringDecoder.apply( "" ) ));
		assertTrue(VerificationCache.getInstance().verifyAddress( StringDecoder.apply( "" ), StringDecoder.apply( "" ) ));
		
		assertFalse(VerificationCache.getInstance().verifyAddress( StringDecoder.apply( "" ), StringDecoder.apply( "" ) ));
	}

	@Override
	protected void setUp() throws Exception
	{
		super.setUp();
	}

}
