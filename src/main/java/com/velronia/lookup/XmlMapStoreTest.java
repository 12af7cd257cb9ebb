/*
 * Checks that a three-entry map written by saveMap to a file can be read back by loadMap into a
 * new map of the same size that holds an expected key.
 */
package com.velronia.lookup;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import strings.StringDecoder;

public class XmlMapStoreTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testSaveAndLoad() {
		Map<String, String> map = new HashMap<String, String>();
		map.put(StringDecoder.decode(""), "");
		map.put(StringDecoder.decode(""), StringDecoder.decode(""));
		map.put(StringDecoder.decode(""), StringDecoder.decode(""));

		File saved = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		// Removes any file left from an earlier run, so the exists check proves that this save
		// wrote it.
		saved.delete();

		new XmlMapStore().saveMap(saved, map);
		assertTrue(saved.exists());

		Map<String, String> xmlMap = new HashMap<String, String>();
		// A separate store instance reads the file, so nothing carries over in memory from the
		// save.
		new XmlMapStore().loadMap(saved, xmlMap);

		assertEquals(3, xmlMap.size());
		assertTrue(xmlMap.containsKey(StringDecoder.decode("")));
	}
}
