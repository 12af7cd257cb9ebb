/*
 * Round-trips a Packet: builds one from a type and two short values, serialises it and parses the
 * bytes back, checking each field. It then prepends that header to a UTF-8 payload, parses the
 * result and checks the payload text; a ServiceException fails the test with its message.
 */
package com.velronia.cache;

import java.nio.charset.StandardCharsets;

import com.velronia.errors.ServiceException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class HeaderRoundTripTest {	
	@Test
	public void testRoundTrip() {
		int type = 50;
		int firstValue = 5000;
		int secondValue = 500;
		
		// 50 fits in a byte and 5000 and 500 fit in a short, so the casts keep the values and the
		// int comparisons later hold.
		Packet p = new Packet((byte)type,(short)firstValue,(short)secondValue);
		byte[] b = p.toBytes();
		
		try {
			Packet p2 = new Packet(b);
			Assert.assertEquals(type,p2.type);
			Assert.assertEquals(firstValue,p2.firstValue);
			Assert.assertEquals(secondValue,p2.secondValue);
			
			String text = StringDecoder.decode("");
			byte[] c = text.getBytes(StandardCharsets.UTF_8);
			byte[] d = p2.combineWithHeader(c);
			
			Packet p3 = new Packet(d);
			
			String text2 = new String(p3.getPayload(),StandardCharsets.UTF_8);
			
			Assert.assertEquals(StringDecoder.decode(""),text2);

		} catch (ServiceException e) {
			Assert.fail(e.getMessage());
		}
	}
	
	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

}
