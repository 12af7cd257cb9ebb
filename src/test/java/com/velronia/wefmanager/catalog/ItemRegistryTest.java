package com.velronia.wefmanager.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The catalog as the pages keep it: a shared item and a user folder with an entry for it are saved, read back by a
 * new registry on the same file, and a path below the item is found for that user only.
 */
public class ItemRegistryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void savedItemsAndFoldersAreFoundAgain() throws Exception {
		File file = new File(tmp.getRoot(), "ItemRegistry.xml");
		ItemRegistry registry = new ItemRegistry(file);
		registry.addFolder("docs", "/srv/docs", true, true, true, true);
		registry.getItem("docs").setLabel("Documents");
		registry.addEntry("ann", "ann", "ann@example.test", "", null, null, CacheFolder.KIND_DEFAULT, "/home/ann", null, true, false, 1);
		registry.addEntry("bob", "bob", null, "", null, null, CacheFolder.KIND_DEFAULT, "/home/bob", null, false, false, 2);
		StatusFlags entry = new StatusFlags();
		entry.setKey("Documents");
		entry.setFlags(5);
		// An entry named after the item's label, 'Documents', with flags 5; bob gets none.
		registry.findFolder("ann").getEntries().add(entry);
		registry.save();

		// A second registry on the same file sees only what save() wrote.
		ItemRegistry read = new ItemRegistry(file);
		// Folder names match regardless of case, so 'ANN' finds 'ann'.
		CacheFolder ann = read.findFolder("ANN");
		assertEquals("/home/ann", ann.getDir());
		assertEquals(5, ann.getEntries().get(0).getFlags());
		// The path starts with the item's label in any case, and the item with root /srv/docs is
		// found.
		assertEquals("/srv/docs", read.find("/documents/sub/a.txt", ann).getRootPath());
		// bob's folder has no entry for the item, so nothing is found.
		assertNull(read.find("documents/a.txt", read.findFolder("bob")));
		assertTrue(read.isScannable("Documents/a.txt", "ann"));
	}

	/** A catalog file that cannot be read is left as it is: saving the registry does not overwrite it. */
	@Test
	public void unreadableFileIsNotOverwritten() throws Exception {
		File file = new File(tmp.getRoot(), "ItemRegistry.xml");
		// This is cut-off XML that the registry cannot read.
		Files.write(file.toPath(), "<Registry><Item".getBytes(StandardCharsets.UTF_8));
		ItemRegistry registry = new ItemRegistry(file);
		registry.addFolder("docs", "/srv/docs", true, true, true, true);
		// save() reports false and leaves the file as it was, so a failed read does not lose the
		// stored catalog.
		assertFalse(registry.save());
		assertEquals("<Registry><Item", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}
}
