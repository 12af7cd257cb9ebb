/*
 * Sets a system property and configures the AppContext singleton with a decoded setting, -1 and a
 * timeout of 300000. It then writes 50 random characters to a work file, and with no assertion the
 * test passes unless writing throws.
 */
package com.velronia.util;

import java.io.File;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class ReadWriteTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
		System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		AppContext.getInstance().configure(StringDecoder.decode(""), -1);
		AppContext.getInstance().setTimeout(300000L);
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testWriteRandomBytes() {
		String str = FileUtils2.randomString(50);
		File f = AppContext.getInstance().getWorkFile(null);
		FileUtils2.writeBytesToFile(f, str.getBytes());
	}
}
