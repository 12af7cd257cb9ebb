/*
 * Checks that findAttributeValues returns the given attribute of the given tag only, in document
 * order, matching names in either case and values in either quote style.
 */
package com.velronia.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class HtmlAttributeFinderTest {

	@Test
	public void valuesOfTheAttributeOnTheNamedTagsOnly() throws Exception {
		String html = "<html><body><a href=\"one.html\">1</a><img src=\"x.png\" href=\"no\"><A HREF='two.html'>2</A></body></html>";
		assertEquals(Arrays.asList("one.html", "two.html"), new HtmlAttributeFinder().findAttributeValues(html, "a", "href"));
	}
}
