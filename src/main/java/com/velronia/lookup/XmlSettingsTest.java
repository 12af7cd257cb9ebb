/*
 * JUnit 3 test that builds XML with XmlBuilder from a two-entry map and parses it back with
 * XmlDocument. It then checks that getChildTextMap returns two entries with the expected values.
 */
package com.velronia.lookup;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

import junit.framework.TestCase;

public class XmlSettingsTest extends TestCase {

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testRequestMap() {
		
		XmlBuilder x = new XmlBuilder(unnamed.A.F(""));
		Hashtable<String, String> map = new Hashtable<String, String>();
		map.put(unnamed.A.F(""), unnamed.A.F(""));
		map.put(unnamed.A.F(""), unnamed.A.F(""));
		x.addNode(unnamed.A.F(""), unnamed.A.F(""), map);
		
		
		try {
			String xml = x.toXml();
			assertNotNull (xml);
			XmlDocument s = new XmlDocument (xml);		
			assertTrue(s.isLoaded());
			
			Map<String,String> settings = s.getChildTextMap(unnamed.A.F(""), unnamed.A.F(""));
			// The count of two holds only when the children's key attribute values differ, because
			// getChildTextMap stores each child under that attribute and a repeated value
			// overwrites the earlier one.
			assertEquals(2, settings.size());
			assertEquals(unnamed.A.F(""), settings.get(unnamed.A.F("")));
			assertEquals(unnamed.A.F(""), settings.get(unnamed.A.F("")));
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
