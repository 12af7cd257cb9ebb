/*
 * Checks FileEntry.toString: a 12-character right-aligned size column, then the time in yyyy-MM-dd
 * HH:mm:ss form in the default time zone, then the name last.
 */
package com.velronia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class FileEntryTest {

	@Test
	public void listsTheSizeRightAlignedThenTheTimeAndTheName() {
		long t = 1700000000000L;
		// 1536 shows as 1.5, that is 1536 / 1024.
		String line = new FileEntry("a.txt", 1536, t).toString();
		assertEquals(line, "         1.5", line.substring(0, 12));
		assertTrue(line, line.contains(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t))));
		assertTrue(line, line.endsWith("a.txt"));
		// A size of -1 leaves the whole size column blank.
		assertEquals("            ", new FileEntry("dir", -1, t).toString().substring(0, 12));
	}
}
