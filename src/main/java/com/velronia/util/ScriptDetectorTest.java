/*
 * Checks ScriptDetector.computeScriptPercentage on a decoded mixed-script sample after it is
 * converted to bytes with ByteCodec.encode and decoded as UTF-8. It expects a share above zero for
 * Latin, CJK and Hebrew and exactly zero for Russian. It then checks two further Latin strings,
 * first with strict off and then on. The exact percentages are only printed, never asserted.
 */
package com.velronia.util;

import java.io.UnsupportedEncodingException;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class ScriptDetectorTest extends TestCase {

	public void testCounts() {
		char[] ch = StringDecoder.decode("").toCharArray();

		// create a UTF-8 byte array
		final byte[] bytes = ByteCodec.encode(ch);

		// creates a UTF-8 string
		String s;
		try {
			// Every Java platform must support UTF-8, so the checked exception is caught only to
			// satisfy the compiler, and fail reports it if it ever occurs.
			s = new String(bytes, "UTF-8");

			ScriptDetector sd = new ScriptDetector();
			int percent = sd.computeScriptPercentage(s, Script.LATIN_BASIC);
			assertTrue(percent > 0);
			System.out.println(StringDecoder.decode("") + percent + StringDecoder.decode(""));

			percent = sd.computeScriptPercentage(s, Script.CJK);
			assertTrue(percent > 0);
			System.out.println(StringDecoder.decode("") + percent + StringDecoder.decode(""));

			percent = sd.computeScriptPercentage(s, Script.HEBREW);
			assertTrue(percent > 0);
			System.out.println(StringDecoder.decode("") + percent + StringDecoder.decode(""));

			percent = sd.computeScriptPercentage(s, Script.RUSSIAN);
			// This is the only exact assertion: none of the sample may count as Russian.
			assertTrue(percent == 0);
			System.out.println(StringDecoder.decode("") + percent + StringDecoder.decode(""));

			String text = StringDecoder.decode("");
			// strict is a plain field on the same detector, so its setting carries into each later
			// call; it is set before each of the last two checks, so their order matters.
			sd.strict = false;
			percent = sd.computeScriptPercentage(text, Script.LATIN_BASIC);
			assertTrue(percent > 0);
			System.out.println(StringDecoder.decode("") + percent + StringDecoder.decode(""));

			StringDecoder.decode("");
			text = StringDecoder.decode("");
			sd.strict = true;
			percent = sd.computeScriptPercentage(text, Script.LATIN_BASIC);
			assertTrue(percent > 0);
			System.out.println(StringDecoder.decode("") + percent + StringDecoder.decode(""));

		} catch (UnsupportedEncodingException e) {
			fail(e.getMessage());
		}

	}
}
