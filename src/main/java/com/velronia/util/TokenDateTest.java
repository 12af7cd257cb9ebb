/*
 * Checks LicenseGenerator: a generated token thirty days ahead must verify, and dayCodeAfter with
 * 1 must equal formatDayCode or exceed it by one, depending on the time of day.
 */
package com.velronia.util;

import java.util.Date;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class TokenDateTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	private String makeToken(){
		LicenseGenerator gen = new LicenseGenerator();
		String productCode = StringDecoder.decode("");
		String version = StringDecoder.decode("");
		// The L suffix keeps the product long: 1000*60*60*24*30 is 2,592,000,000, beyond the int
		// maximum of 2,147,483,647.
		return gen.generateLicense(productCode, 1, new Date(System.currentTimeMillis() + 1000L * 60*60*24*30), 1, version);
	}
	
	public void testDates() {
		LicenseGenerator gen = new LicenseGenerator();
		assertTrue(gen.verify(makeToken(), StringDecoder.decode(""), StringDecoder.decode(""), 4));

		Date d = new Date(System.currentTimeMillis() + 1000L * 60*60*24*30);
		String code1 = gen.dayCodeAfter(d, 1);
		String code2 = gen.formatDayCode(d);
		assertEquals(code2, code1);
		
		d = new Date(System.currentTimeMillis() + 1000L * 60*60*24*30);
		// Thirty minutes after dayStart (1000*60*30 is 1,800,000 ms). Here the code from
		// dayCodeAfter must be one higher, so both codes must parse as integers.
		Date prevDay = new Date(FileUtils2.dayStart(d.getTime()) + 1000*60*30);
		code1 = gen.dayCodeAfter(prevDay, 1);
		code2 = gen.formatDayCode(prevDay);
		assertEquals(Integer.parseInt(code2), Integer.parseInt(code1) -1);
		
		d = new Date(System.currentTimeMillis() + 1000L * 60*60*24*30);
		// Nine hours after dayStart (32,400,000 ms, which still fits in an int); here the two
		// codes must be equal.
		prevDay = new Date(FileUtils2.dayStart(d.getTime()) + 1000 * 60*60*9);
		code1 = gen.dayCodeAfter(prevDay, 1);
		code2 = gen.formatDayCode(prevDay);
		assertEquals(code2, code1);		
		
	}
}
