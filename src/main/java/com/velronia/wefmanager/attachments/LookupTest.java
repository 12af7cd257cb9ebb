/*
 * Runs three cases against AttachmentSaver's collapseWhitespace: each decodes an input string,
 * collapses it through the shared singleton, and asserts that the output equals a decoded expected
 * string.
 */
package com.velronia.wefmanager.attachments;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class LookupTest {

	@Test
	public void testLookups() {
		String input = StringDecoder.decode("");
		String output = AttachmentSaver.getInstance().collapseWhitespace(input);
		// The first argument to assertTrue is the failure message, and the comparison uses equals,
		// so the text must match exactly, case included.
		Assert.assertTrue(StringDecoder.decode(""), output.equals( StringDecoder.decode("") ));
		
		input = StringDecoder.decode("");
		output = AttachmentSaver.getInstance().collapseWhitespace(input);
		Assert.assertTrue(StringDecoder.decode(""), output.equals( StringDecoder.decode("") ));
		
		input = StringDecoder.decode("");
		output = AttachmentSaver.getInstance().collapseWhitespace(input);
		Assert.assertTrue(StringDecoder.decode(""), output.equals( StringDecoder.decode("") ));
	}

	@After
	public void tearDown() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
	}

}
