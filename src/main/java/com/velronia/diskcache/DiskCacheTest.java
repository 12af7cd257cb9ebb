/*
 * Checks that PersistentHashtable writes its entries to a file and reads them back with integer
 * typing. Three values are saved, a new table loads the same file, and the loaded values are
 * compared by their string forms.
 */
package com.velronia.diskcache;

import java.io.File;

import junit.framework.TestCase;

public class DiskCacheTest extends TestCase
{
	public void testPersistence()
	{
		File persistentHashtableFile = new File(unnamed.A.F(""), unnamed.A.F(""));
		try
		{
			persistentHashtableFile.delete(); // Start with no objects saved
			
			PersistentHashtable<String, Integer> ph = new PersistentHashtable<String, Integer>(persistentHashtableFile, PersistentHashtable.TYPE_INT);
			ph.put(unnamed.A.F(""), 333);
			ph.put(unnamed.A.F(""), 444);
			ph.put(unnamed.A.F(""), 55555);
			// save writes one line per entry: the key length as three zero-padded digits, then the
			// key, then the value text.
			ph.save();
			
			// Now Load
			ph = new PersistentHashtable<String, Integer>(persistentHashtableFile, PersistentHashtable.TYPE_INT);
			
			// Check typing
			if (!(ph.get(unnamed.A.F("")) instanceof Integer)) // TYPE_INT is passed as 2nd parameter to constructor above
				fail(unnamed.A.F(""));
			
			assertEquals(ph.get(unnamed.A.F("")).toString(), unnamed.A.F(""));
			assertEquals(ph.get(unnamed.A.F("")).toString(), unnamed.A.F(""));
			assertEquals(ph.get(unnamed.A.F("")).toString(), unnamed.A.F(""));
			
			// With a null file the constructor returns before storing the file or loading
			// anything, so the table stays empty.
			ph = new PersistentHashtable<String, Integer>(null, PersistentHashtable.TYPE_INT); // A null file loads nothing
			assertNull(ph.get(unnamed.A.F("")));
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	protected void tearDown() throws Exception
	{
		super.tearDown();
	}

	protected void setUp() throws Exception
	{
		super.setUp();
	}

}
