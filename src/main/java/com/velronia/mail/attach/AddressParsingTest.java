/*
 * Checks that EmailMessage.parseAddressList turns an address header value into bare addresses and
 * returns an empty list, never null, for null input. The test sits in this package because that
 * method is package-private.
 */
package com.velronia.mail.attach;

import java.util.List;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class AddressParsingTest extends TestCase {

	/**
	 * Test parsing addresses in To: or Cc: etc
	 */
	public void testParseRecipients() {
		// No message content is needed here, because parseAddressList reads only its argument.
		EmailMessage mail = new EmailMessage();
		String rcpts = null;
		// null
		List<String> list = mail.parseAddressList(rcpts);
		assertNotNull(list);
		assertEquals(0, list.size());
		
		// basic, single
		rcpts = StringDecoder.decode("");
		String expected = StringDecoder.decode("");
		list = mail.parseAddressList(rcpts);
		assertNotNull(list);
		assertEquals(1, list.size());
		assertEquals(expected, list.get(0));

		// basic, single
		rcpts = StringDecoder.decode("");
		expected = StringDecoder.decode("");
		list = mail.parseAddressList(rcpts);
		assertNotNull(list);
		assertEquals(1, list.size());
		assertEquals(expected, list.get(0));		

		// empty
		list = mail.parseAddressList(StringDecoder.decode(""));
		assertNotNull(list);
		// A zero count comes back when the input is null or empty, or when every split piece fails
		// address parsing and is dropped.
		assertEquals(0, list.size());

		// empty
		list = mail.parseAddressList(StringDecoder.decode(""));
		assertNotNull(list);
		assertEquals(0, list.size());
	}

	/**
	 * @see junit.framework.TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

	/**
	 * @see junit.framework.TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
