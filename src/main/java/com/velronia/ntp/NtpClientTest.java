/*
 * Runs NtpClient.getClockOffset against the time server and prints the millisecond difference, or
 * 0 when the query fails; nothing is asserted.
 */
package com.velronia.ntp;

import junit.framework.TestCase;

public class NtpClientTest extends TestCase {

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Prints the result of {@link NtpClient#getClockOffset()}.
	 */
	public void testClockOffset() {
		NtpClient client = new NtpClient();
		
		System.out.println(client.getClockOffset());
		
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

}
