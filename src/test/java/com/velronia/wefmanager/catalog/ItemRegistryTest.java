package com.velronia.wefmanager.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Users, shared items and the user's entry for an item, saved and read back. */
public class ItemRegistryTest
{
	@Test
	public void savesAndReloadsFoldersItemsAndEntries() throws Exception
	{
		File dir = Files.createTempDirectory("registry").toFile();
		File file = new File(dir, "registry.xml");
		ItemRegistry r = new ItemRegistry(file);
		r.addFolder("docs", dir.getPath(), true, false, true, true);
		assertEquals(0, r.addEntry("Alice", "alice", "", "", "", "alice@example.com", 0, dir.getPath(), null, true, false, 0));
		assertEquals(-1, r.addEntry("Alice", "ALICE", "", "", "", "", 0, dir.getPath(), null, false, false, 0));
		r.addEntry("Bob", "bob", "", "", "", "", 0, dir.getPath(), null, false, false, 1);
		r.findFolder("Alice").updateEntry(r.findItem("docs"), true, false, false, true, false, false, false, false);
		assertTrue(r.save());

		ItemRegistry back = new ItemRegistry(file);
		assertEquals(2, back.getFolders().size());
		CacheFolder alice = back.getUser("alice");
		assertTrue(alice.getEntries().get(0).isShared());
		assertTrue(alice.getEntries().get(0).isRecursive());
		TrackedItem docs = back.findItem("docs/sub/a.txt", alice);
		assertNotNull(docs);
		assertTrue(docs.isWatched());
		assertTrue(back.isScannable("docs", "alice"));
		assertNull(back.findItem("docs", back.findFolder("bob")));
		assertEquals(1, back.repairEntries() + 1);
	}
}
