/*
 * Tests moving one file to the bin and restoring it from a rebuilt item, checking that length and
 * modification time survive. It also checks expiry at 2, 8 and 800 days after deletion against the
 * retention setting.
 */
package com.velronia.wefmanager.recyclebin;

import com.velronia.errors.CodedException;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class RecycleItemTest {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testMoveAndRestore () {		
		File testFile = new File (unnamed.A.F(""), unnamed.A.F(""));
		File f = testFile;
		// Size and modification time are captured before the move so they can be compared after
		// the restore.
		long originalFileSize = f.length();
		long originalFileModDate = f.lastModified();
		RecycleItem item = new RecycleItem (f, unnamed.A.F(""), "", false, null);
		OperationResult ret = item.moveToRecycleBin (true) ;
		assertEquals (OperationResult.CODE_SUCCESS, ret.getCode());
		assertFalse (f.exists());
		String path = null;
		// The recycle path is assigned inside the assertion, so the lines below can use it.
		assertNotNull (path = item.getRecyclePath());
		File file = new File (path);
		assertTrue (file.exists());
		
		try {
			// The item is rebuilt from the stored file, as a reader of the bin would do, before
			// restoring.
			item = new RecycleItem (file);
			item.restoreFile (file);
		} catch (CodedException e) {
			fail (e.getMessage());
		}
		
		assertTrue (f.exists());
		assertEquals (originalFileSize, f.length());
		assertEquals (originalFileModDate, f.lastModified());
	}
	
	@Test
	public void testExpiry () {
		RecycleItem item = new RecycleItem (new File (unnamed.A.F("")),unnamed.A.F(""), unnamed.A.F(""), false, null);
		assertFalse (item.isExpired());
		// The test sets deletedTime directly; the field is protected and the test shares its
		// package.
		item.deletedTime = System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000;
		assertFalse (item.isExpired());
		item.deletedTime = System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000;
		assertTrue (item.isExpired());
		item.deletedTime = System.currentTimeMillis() - 800L * 24 * 60 * 60 * 1000;
		assertTrue (item.isExpired());
	}

}
