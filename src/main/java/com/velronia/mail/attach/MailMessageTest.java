/*
 * Exercises AddressUtils: parseAddresses on a null array and on string arrays, and buildMessage,
 * whose MimeMessage is turned into bytes by messageToBytes and written to a file with FileUtils2.
 */
package com.velronia.mail.attach;

import com.velronia.util.FileUtils2;

import java.io.File;

import javax.mail.Address;
import javax.mail.internet.MimeMessage;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class MailMessageTest extends TestCase {

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Tests the function of converting a string array to an array of addresses.
	 *
	 */
	public void testAddressArrays() {


		String[] input = null;

		// The cast makes the null argument match the String[] parameter; a null array must give a
		// null result.
		Address[] addresses = AddressUtils.parseAddresses((String[]) null);
		assertEquals(StringDecoder.decode(""), null, addresses);

		input = new String[] { "", StringDecoder.decode(""), StringDecoder.decode("")};
		addresses = AddressUtils.parseAddresses(input);
		assertEquals(StringDecoder.decode(""), 3, addresses.length);

		input = new String[] { "", StringDecoder.decode(""), StringDecoder.decode("" )};
		addresses = AddressUtils.parseAddresses(input);
		// Three inputs yielding two addresses shows parseAddresses can leave entries out.
		assertEquals(StringDecoder.decode(""), 2, addresses.length);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/**
	 * Test the build and save functionality.
	 * 
	 */
	public void testBuildAndSave() {
		AddressUtils mailMessage = new AddressUtils();
		// Charset and encoding are set on the instance before buildMessage is called.
		mailMessage.setCharset(StringDecoder.decode(""));
		mailMessage.setEncoding(StringDecoder.decode(""));
		
		try {

			// Read the body
			String body = FileUtils2.readText(StringDecoder.decode(""));
			MimeMessage message = mailMessage.buildMessage(
					""
					, ""
					, ""
					, StringDecoder.decode("")
					, body, true, null, true);
			
			FileUtils2.writeBytes(new File(StringDecoder.decode("")), 
					AddressUtils.messageToBytes(message));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
