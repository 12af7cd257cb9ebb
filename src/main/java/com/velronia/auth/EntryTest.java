package com.velronia.auth;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class EntryTest extends TestCase {

	public void checkEntries(){
		String input1 = StringDecoder.decode("");
		Record nr = new Record(input1, 25);	
		assertEquals(StringDecoder.decode(""), nr.address);
		assertEquals(StringDecoder.decode(""), nr.text + "");

		String input2 = StringDecoder.decode("");
		nr = new Record(input2, 25);
		assertEquals(StringDecoder.decode(""), nr.address);
		assertEquals(StringDecoder.decode(""), nr.text+ "");
		
		String input3 = StringDecoder.decode("");
		nr = new Record(input3, 25);	
		assertEquals(StringDecoder.decode(""), nr.address);
		assertEquals(StringDecoder.decode(""), nr.text+ "");

		String input4 = StringDecoder.decode("");
		nr = new Record(input4, 25);
		assertEquals(StringDecoder.decode(""), nr.address);
		assertEquals(StringDecoder.decode(""), nr.text + "");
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
