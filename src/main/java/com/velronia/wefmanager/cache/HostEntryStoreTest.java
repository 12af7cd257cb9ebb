/*
 * Checks that an entry added to a HostEntryStore is still there when the store is opened again.
 * Before each test, setUp copies the store file to a backup file in the data directory, and after
 * each test tearDown deletes the store file and copies the backup over it, so the test's writes do
 * not remain. The test adds one AdSettings, expects the store to hold exactly one entry, then
 * builds a new store and checks that the entry's four fields read back unchanged.
 */
package com.velronia.wefmanager.cache;

import com.velronia.sradef.config.AppConfig;
import com.velronia.fileops.FileOpsTool;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class HostEntryStoreTest {

	@Before
	public void setUp() throws Exception {

		// ----------------------------------------------------------------------------
		// Preserve config file data for recovery after test
		// ----------------------------------------------------------------------------
		File original = HostEntryStore.getStoreFile();
		File copied = new File(AppConfig.getInstance().getDataDir(), StringDecoder.decode(""));
		// Any backup left from an earlier run is removed before the store file is copied.
		copied.delete();
		FileOpsTool.createFileOps().copy(original, copied);
		if (original.exists()) {
			System.out.println(StringDecoder.decode(""));
		}

	}

	@After
	public void tearDown() throws Exception {
		File original = HostEntryStore.getStoreFile();
		File copied = new File(AppConfig.getInstance().getDataDir(), StringDecoder.decode(""));
		// Deleting first throws away whatever the test wrote before the saved copy is put back.
		original.delete();
		FileOpsTool.createFileOps().copy(copied, original);
	}

	@Test
	public void testAddAndReload() {
		HostEntryStore store = new HostEntryStore();
		List<AdSettings> domainEntries = store.getEntries();
		AdSettings adSettings = new AdSettings();

		// ----------------------------------------------------------------
		// Add an entry.
		// ----------------------------------------------------------------
		adSettings.adDomain = "ForYourDomain.com";
		adSettings.adHost = "YourHostName";
		adSettings.searchBase = "";
		adSettings.memberOf = "";
		store.addEntry(adSettings);
		Assert.assertEquals(1L, store.getEntries().size());

		// ----------------------------------------------------------------
		// Open again
		// ----------------------------------------------------------------
		store = new HostEntryStore();
		// A second instance returning the same values shows that the entry outlived the first
		// store object and did not only sit in its memory.
		domainEntries = store.getEntries();
		Assert.assertTrue(domainEntries.size() == 1);
		Assert.assertEquals("ForYourDomain.com", domainEntries.get(0).adDomain);
		Assert.assertEquals("YourHostName", domainEntries.get(0).adHost);
		Assert.assertEquals("", domainEntries.get(0).searchBase);
		Assert.assertEquals("", domainEntries.get(0).memberOf);

	}

}
