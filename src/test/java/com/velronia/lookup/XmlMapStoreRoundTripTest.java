/*
 * Saves a map to an XML file, loads it into a new map and checks that the two maps are equal.
 */
package com.velronia.lookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlMapStoreRoundTripTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void savedMapLoadsBackWithTheSameKeysAndValues() throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		map.put("colour", "blue");
		// An empty value and a value with <, & and double quotes test that the store escapes and
		// restores text that XML treats specially.
		map.put("size", "");
		map.put("note", "a < b & \"c\"");
		File saved = new File(tmp.getRoot(), "map.xml");
		assertTrue(new XmlMapStore().saveMap(saved, map));

		Map<String, String> loaded = new HashMap<String, String>();
		new XmlMapStore().loadMap(saved, loaded);
		assertEquals(map, loaded);
	}
}
