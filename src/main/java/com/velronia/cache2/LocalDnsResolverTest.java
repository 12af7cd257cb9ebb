/*
 * JUnit 3 case that builds an SmtpClient with a listener echoing each command and response to
 * standard output, then asserts the connection check's result.
 */
package com.velronia.cache2;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class LocalDnsResolverTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void verifyConnection() {
		SmtpClient se = new SmtpClient(new TransactionListener() {
			
			@Override
			public void onCommand(String message) {
				System.out.println(StringDecoder.decode("") + message.trim());
			}
			
			@Override
			public void onResponse(String message) {
				System.out.println(StringDecoder.decode("") + message.trim());
			}
		});
		
		// Expects connectAndCheck, run against port 25 with the flags true, false, false, to
		// return 2.
		assertEquals(2,
				se.connectAndCheck(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), 25, true, false, false)
				);
	}

}
