/*
 * Parses an inline configuration string and checks queries for text, attributes, a child list and
 * keyed child maps. Malformed XML must leave the document marked as not loaded.
 */
package com.velronia.lookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class XmlDocumentTest {

	@Test
	public void queriesTextsAttributesAndKeyedChildren() {
		XmlDocument doc = new XmlDocument("<config version=\"2\"><name>site</name>"
				+ "<hosts><host id=\"a\">alpha.test</host><host id=\"b\">beta.test</host></hosts></config>");
		assertTrue(doc.isLoaded());
		assertEquals("site", doc.queryText("/config/name"));
		assertEquals("2", doc.queryAttribute("/config", "version"));
		assertEquals(Arrays.asList("alpha.test", "beta.test"), doc.getChildTexts("/config/hosts", null));
		// The host children are keyed by their id attribute, so b maps to beta.test.
		assertEquals("beta.test", doc.getChildTextMap("/config/hosts", "id").get("b"));
		assertFalse(new XmlDocument("<broken>").isLoaded());
	}
}
