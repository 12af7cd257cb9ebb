/*
 * Checks that a license string built by LicenseCodec parses back into the same company name, empty
 * licensee, count 50 and serial 3, with a parse status of 1.
 */
package com.velronia.util;

import junit.framework.TestCase;

public class CodecTest extends TestCase {
	private static final String SAMPLE_TEXT = "Example Widgets Corp.";
	private static final String EMPTY_TEXT = "";
	
	public void testRoundTrip() {
		LicenseCodec codec = new LicenseCodec();
		
		String text = codec.buildLicense(SAMPLE_TEXT, EMPTY_TEXT, 50, 3, true);
		
		StringBuffer companyName = new StringBuffer();
		StringBuffer licensee = new StringBuffer();
		StringBuffer countStr = new StringBuffer();
		StringBuffer sn = new StringBuffer();
		
		// The fourth buffer receives a field that this test does not check.
		int status = codec.parseLicense(text, companyName, licensee, new StringBuffer(), countStr, sn);
		assertEquals(1, status);
		assertEquals(SAMPLE_TEXT, companyName.toString());
		assertEquals(EMPTY_TEXT, licensee.toString());
		// Count and serial come back as text, so they are parsed to int before comparing.
		assertEquals(50, Integer.parseInt(countStr.toString()));
		assertEquals(3, Integer.parseInt(sn.toString()));
		
		System.out.println(text);
	}
	
	
	
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	protected void setUp() throws Exception {
		super.setUp();
	}

}
