package com.velronia.cache4;

import com.velronia.util.FileUtils2;
import com.velronia.errors.CodedException;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;
import unnamed.StringDecoder;

/**
 * Tests the add and remove operations of the 
 * Storage engine.
 * 
 */
public class StoreTest extends TestCase {
	private DataStore store;

	/*
	 * @see TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
		// Destroy object and associated files
		store.close();
	}

	/*
	 * @see TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();

		// Delete store files if they exist.
		File file;
		file = new File(StringDecoder.decode("")); //$NON-NLS-1$
		if (file.exists() == true) {
			file.delete();
		}
		file = new File(StringDecoder.decode("")); //$NON-NLS-1$
		if (file.exists() == true) {
			file.delete();
		}

		// Create a new instance or DataStore
		store = new DataStore(StringDecoder.decode(""), StringDecoder.decode(""), //$NON-NLS-1$ //$NON-NLS-2$
				new EntryOrder());
	}

	public void testBulkInsert() {
		CacheEntry entry;
		final int size = 5000;
		final long time = System.currentTimeMillis();
		int inserted;
		for (inserted = 0; inserted < size; inserted = inserted + 1) {
			entry = new CacheEntry(inserted * 2, StringDecoder.decode(""), FileUtils2 //$NON-NLS-1$
					.randomString(30), FileUtils2.randomInt(5000, 1000000));
			try {
				store.add(entry, true);
			} catch (final IOException e) {
				fail(e.getMessage());
				return;
			}
		}
		System.out.println(StringDecoder.decode("") + size + StringDecoder.decode("") //$NON-NLS-1$ //$NON-NLS-2$
				+ (System.currentTimeMillis() - time) + ""); //$NON-NLS-1$

		// Load data to disk and validate
		try {
			System.out.println(StringDecoder.decode(""));
			store.flush();
			assertEquals(StringDecoder.decode(""), size, //$NON-NLS-1$
					store.size());
			System.out.println(StringDecoder.decode(""));

			// Perform snapshot
			StoreView view = store.snapshot(false);
			assertEquals(StringDecoder.decode(""), size, view.size()); //$NON-NLS-1$
			System.out.println(StringDecoder.decode("")); //$NON-NLS-1$

			// Remove some and validate
			store.removeAt(5);
			store.removeAt(6);
			view = store.snapshot(false);
			System.out.println(StringDecoder.decode("")  //$NON-NLS-1$
					+ view.size());
			assertEquals(StringDecoder.decode(""), size, //$NON-NLS-1$
					store.size());

			// Compact and validate
			final long cTime = System.currentTimeMillis();
			store.compact();
			System.out.println(StringDecoder.decode("") //$NON-NLS-1$
					+ (System.currentTimeMillis() - cTime) + StringDecoder.decode(""));
			// Previously saved cacheSize - 2
			assertEquals(StringDecoder.decode(""), size - 2, //$NON-NLS-1$
					store.size());

		} catch (final IOException e) {
			// should not come here
			fail(e.getMessage());
		} catch (final CodedException e1) {
			fail(e1.getMessage());
		}
	}
}
