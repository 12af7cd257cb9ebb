package com.velronia.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DigestUtilTest {

	/** Every byte is two hex digits, so a hash has its standard form */
	@Test
	public void bytesBelowSixteenKeepTheirLeadingZero() {
		assertEquals("000a7fff", DigestUtil.toHex(new byte[] {0, 10, 127, (byte) 255}));
	}
}
