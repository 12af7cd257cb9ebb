package com.velronia.regex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RegexUtilTest {

	/** The page code's matching: every match with its position (case ignored), the n-th match, a position after an offset. */
	@Test
	public void matchesPositionsAndOccurrences() {
		List<RegexMatch> list = new ArrayList<RegexMatch>();
		String text = "<INC file=a.html> and <inc file=b.html>";
		assertEquals(2, RegexUtil.findAll(text, "<inc [^>]*>", list));
		assertEquals("<inc file=b.html>", list.get(1).getText());
		assertEquals(22, list.get(1).getStart());
		assertEquals("file=b.html", RegexUtil.nthMatch(text, "file=[a-z.]+", 2));
		assertEquals("", RegexUtil.nthMatch(text, "file=[a-z.]+", 3));
		assertEquals(22, RegexUtil.indexOfFrom(text, "<inc", 5));
		assertEquals(-1, RegexUtil.findAll(text, "(", list));
		assertTrue(RegexUtil.find2(text, "and"));
		assertFalse(RegexUtil.matches(text, "AND", true));
	}

	/** A match keeps the whole text at index 0 and then every capture group; a chained lookup picks a group by it. */
	@Test
	public void keepsEveryCaptureGroupOfAMatch() {
		List<RegexMatch> list = new ArrayList<RegexMatch>();
		RegexUtil.findAll("name=value", "(\\w+)=(\\w+)", list);
		assertEquals("value", list.get(0).getGroup(2));
		assertEquals("12", RegexUtil.extractGroup("size=12", "size=(\\d+)", 1, 2));
	}
}
