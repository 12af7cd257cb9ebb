/*
 * JUnit 3 tests for ColorUtil, run by name for each method starting with test. One test checks
 * that hex parsing yields null for one input and black or white for two others. The other feeds
 * fixed hex strings through adjustHexColor and compares the toHex output with expected strings.
 * Because shades are compared as text, the assertions also depend on the prefix and zero padding
 * that toHex produces.
 */
package com.velronia.k.color;

import java.awt.Color;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class ColorTest extends TestCase {

	/**
	 * Tests parsing of different hex strings into Color 
	 */
	public void testColorParsing() {
		ColorUtil cu = new ColorUtil();
		assertNull(cu.parseHexColor(StringDecoder.decode("")));
		// Color.equals compares all four channels, and every non-null result of parseHexColor is
		// opaque, so matching the opaque constants needs only the right red, green and blue.
		assertEquals(Color.BLACK, cu.parseHexColor(StringDecoder.decode("")));
		assertEquals(Color.WHITE, cu.parseHexColor(StringDecoder.decode("")));

	}
	/**
	 * Tests VALID inputs to adjustHexColor 
	 */
	public void testColorShades(){
		ColorUtil cu = new ColorUtil();
		String sourceHex = StringDecoder.decode("");
		// Lighten by 90%
		String hexAfter_Lighten_90_Percent = cu.toHex(cu.adjustHexColor(sourceHex, .9f, true));
		assertEquals(StringDecoder.decode(""), hexAfter_Lighten_90_Percent);
		// Lighten by 50%
		String hexAfter_Lighten_50_Percent = cu.toHex(cu.adjustHexColor(sourceHex, .5f, true));
		assertEquals(StringDecoder.decode(""), hexAfter_Lighten_50_Percent);
		// Lighten by 30%
		String hexAfter_Lighten_30_Percent = cu.toHex(cu.adjustHexColor(sourceHex, .3f, true));
		assertEquals(StringDecoder.decode(""), hexAfter_Lighten_30_Percent);
		// Lighten by 100%, then darken that by 100%; the hex stays the same.
		String lighten_100_Percent = cu.toHex(cu.adjustHexColor(sourceHex, 1f, true));
		String darken_100_Percent_On_That = cu.toHex(cu.adjustHexColor(lighten_100_Percent, 1f, false));
		assertEquals(lighten_100_Percent, darken_100_Percent_On_That);
		// Lighten by 0%, then darken that by 100%; the hex stays the same.
		String lighten_0_Percent = cu.toHex(cu.adjustHexColor(sourceHex, 0f, true));
		String darken_100_Percent_On_Lightened = cu.toHex(cu.adjustHexColor(lighten_0_Percent, 1f, false));
		assertEquals(lighten_0_Percent, darken_100_Percent_On_Lightened);

		String otherHex = StringDecoder.decode("");
		// Darken by 50%
		String hexAfter_Darken_50_Percent = cu.toHex(cu.adjustHexColor(otherHex, .5F, false));
		assertEquals(StringDecoder.decode(""), hexAfter_Darken_50_Percent);
		// Darken by 20%
		String hexAfter_Darken_20_Percent = cu.toHex(cu.adjustHexColor(otherHex, .8f, false));
		assertEquals(StringDecoder.decode(""), hexAfter_Darken_20_Percent);
		
		// Prints the source and the result for inspection by eye; the output does not change
		// whether the test passes.
		System.out.println(new StringBuilder(StringDecoder.decode(""))
				.append(otherHex).append(StringDecoder.decode(""))
				.append(hexAfter_Darken_20_Percent).toString());
		// Darken by 10%
		String hexAfter_Darken_10_Percent = cu.toHex(cu.adjustHexColor(otherHex, .9f, false));
		assertEquals(StringDecoder.decode(""), hexAfter_Darken_10_Percent);

		System.out.println(new StringBuilder(StringDecoder.decode(""))
				.append(otherHex).append(StringDecoder.decode(""))
				.append(hexAfter_Darken_10_Percent).toString());
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

}
