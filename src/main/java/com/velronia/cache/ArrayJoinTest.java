/*
 * Checks that ArrayJoiner.join turns two byte arrays into one whose text equals an expected
 * decoded string; a ServiceException is only printed.
 */
package com.velronia.cache;

import com.velronia.errors.ServiceException;

import org.junit.Assert;
import org.junit.Test;

import unnamed.StringDecoder;

public class ArrayJoinTest {
	
	@Test
	public void testJoin() {
		
		byte[][] arr = new byte[2][];
		
		
		arr[0] = StringDecoder.decode("").getBytes();
		arr[1] = StringDecoder.decode("").getBytes();
		
		
		try {
			byte[] x = ArrayJoiner.join(arr);
			Assert.assertEquals(StringDecoder.decode(""), new String(x));
		} catch (ServiceException e) {
			e.printStackTrace();
		}
	}
	
	
}
