package com.velronia.sradef.build;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ReleaseEntryTest {

	/** The entry's fields go through ArgumentTokenizer; runs of delimiters count as one. */
	@Test
	public void readsTheTimestampField() {
		String sep = unnamed.StringDecoder.decode("");
		String entry = "site" + sep + "1.2" + sep + sep + "1700000000000";
		assertEquals(1700000000000L, ReleaseEntry.parseTimestamp(entry));
		assertEquals("site" + sep + "1.2", ReleaseEntry.parseName(entry));
	}
}
