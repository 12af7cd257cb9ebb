/*
 * JUnit test that calls ServerRequest.sendRequest with different arguments and checks the status
 * it returns: -4 for a first call whose leading argument is 2, and 1 for the calls that follow,
 * including one whose CancelCheck always reports cancellation. The last call passes SQL text read
 * from a file plus three files, with its boolean flag set to true.
 */
package com.velronia.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class ValidationTest extends TestCase {
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testValidation() {
		System.setProperty("", StringDecoder.decode(""));
		final ServerRequest sc = new ServerRequest();
		assertTrue(sc.sendRequest(2, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
				StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
				StringDecoder.decode(""), false, null, null) == -4);

		assertTrue(sc.sendRequest(3, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), false, null, null) == 1);
		// The cancel check returns true every time it is asked, and the call is still expected to
		// return 1.
		assertTrue(sc.sendRequest(2, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), false, new CancelCheck() {
			@Override
			public boolean isCancelled() {
				return true;
			};
		}, null) == 1);

		
		try {
			final String sql = FileUtils2.readFile(StringDecoder.decode(""));
			final List<File> files = new ArrayList<File>();
			files.add(new File(StringDecoder.decode("")));
			files.add(new File(StringDecoder.decode("")));
			files.add(new File(StringDecoder.decode("")));
			assertTrue(sc.sendRequest(3, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), sql, true,
					null, files) == 1);
		} catch (IOException e) {
			// If the SQL file cannot be read, the last assertion is skipped rather than failing
			// the test.
			e.printStackTrace();
		}

	}

	
}
