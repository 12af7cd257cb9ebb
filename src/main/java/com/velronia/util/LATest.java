/*
 * JUnit tests that need a server listening on port 3310. They expect two separate SocketClient
 * instances to ping successfully. They also expect sendPlain to reject the bytes of a file and to
 * accept a freshly built token.
 */
package com.velronia.util;

import static unnamed.Literals.decode;

import java.io.File;
import java.io.IOException;

import com.velronia.errors.CodedException;
import junit.framework.TestCase;

public class LATest extends TestCase {

	/*
	 * (non-Javadoc)
	 * 
	 * @see junit.framework.TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see junit.framework.TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	public void testCreateTwice() {
		try {
			// An IOException, such as no server on the port, fails the test with its message.
			SocketClient client = new SocketClient(decode(""), 3310);
			boolean ping = client.ping();
			assertTrue(ping);
			SocketClient client2 = new SocketClient(decode(""), 3310);
			ping = client2.ping();
			assertTrue(ping);
		} catch (IOException e) {
			fail(decode("")+e.getLocalizedMessage());
		}
	}
	
	public void testVerify() {
		try {
			SocketClient client;
			boolean verified;
			
			client = new SocketClient(decode(""), 3310);
			// A new client is built for each send. The file bytes are expected to be rejected.
			verified = client.sendPlain(FileUtils2.readFileBytes(new File(decode(""), decode(""))), new StringBuffer());
			assertFalse(verified);
			
			client = new SocketClient(decode(""), 3310);
			verified = client.sendPlain(SocketClient.buildToken().getBytes(), new StringBuffer());
			assertTrue(verified);

			// Repeats the rejected and accepted pair with further clients, so each outcome must
			// hold again after the earlier sends.
			SocketClient client2 = new SocketClient(decode(""), 3310);
			verified = client2.sendPlain(FileUtils2.readFileBytes(new File(decode(""), decode(""))), new StringBuffer());
			assertFalse(verified);

			SocketClient client3 = new SocketClient(decode(""), 3310);
			verified = client3.sendPlain(SocketClient.buildToken().getBytes(), new StringBuffer());
			assertTrue(verified);

		} catch (CodedException e) {
			fail(e.getMessage());
		} catch(Exception e) {
			fail(e.getMessage());
		}
	}	

}
