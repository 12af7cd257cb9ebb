/*
 * Checks that Addr yields the expected host and port for four decoded inputs, each built with 25
 * as the second argument; the port is compared as text by appending it to an empty string.
 */
package com.velronia.auth;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class EntryTest extends TestCase {

	public void checkEntries(){
		String input1 = StringDecoder.decode("");
		// nr is reused for every case, and only its host and port fields are checked.
		Addr nr = new Addr(input1, 25);	
		assertEquals(StringDecoder.decode(""), nr.host);
		assertEquals(StringDecoder.decode(""), nr.port + "");

		String input2 = StringDecoder.decode("");
		nr = new Addr(input2, 25);
		assertEquals(StringDecoder.decode(""), nr.host);
		assertEquals(StringDecoder.decode(""), nr.port+ "");
		
		String input3 = StringDecoder.decode("");
		nr = new Addr(input3, 25);	
		assertEquals(StringDecoder.decode(""), nr.host);
		assertEquals(StringDecoder.decode(""), nr.port+ "");

		String input4 = StringDecoder.decode("");
		nr = new Addr(input4, 25);
		assertEquals(StringDecoder.decode(""), nr.host);
		assertEquals(StringDecoder.decode(""), nr.port + "");
	}
	
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
}
