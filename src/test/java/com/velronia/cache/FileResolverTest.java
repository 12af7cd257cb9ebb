package com.velronia.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.velronia.sradef.config.UserManager;
import com.velronia.wefmanager.catalog.CacheFolder;
import com.velronia.wefmanager.catalog.ItemRegistry;
import com.velronia.wefmanager.catalog.StatusFlags;
import com.velronia.wefmanager.remote.RemoteFileResolver;

/**
 * The cache's files as RemoteServer resolves them (RemoteFileResolver as the FileCache storage): a user's path
 * "item$/file" is found under the root of the shared item the user's folder holds, after the login is checked.
 */
public class FileResolverTest
{
	@Test
	public void findsAndResolvesFilesOfTheUsersItem() throws Exception
	{
		File root = Files.createTempDirectory("share").toFile();
		File a = new File(root, "a.txt");
		Files.write(a.toPath(), "abc".getBytes("UTF-8"));
		a.deleteOnExit();
		root.deleteOnExit();
		UserManager.getInstance().addUserWithFlag("ann", "pw", null, 1, false);
		ItemRegistry registry = ItemRegistry.getInstance();
		registry.addFolder("docs", root.getPath(), true, true, false, true);
		// The folder of ann, with no entries yet.
		registry.addEntry("ann", "ann", null, null, null, null, CacheFolder.KIND_DEFAULT, "", null, false, false, 0);
		StatusFlags entry = new StatusFlags();
		entry.setKey("docs");
		// An entry keyed "docs" ties ann's folder to the shared item.
		registry.findFolder("ann").getEntries().add(entry);

		FileCache cache = new FileCache();
		cache.setStorage(new RemoteFileResolver());
		// In "docs$/a.txt" the part before "$" names the item; the rest is the path under its
		// root.
		assertEquals(a, cache.resolveFile("ann", "pw", "docs$/a.txt"));
		assertArrayEquals("abc".getBytes("UTF-8"), Files.readAllBytes(cache.localFile("ann", "pw", "docs$/a.txt").toPath()));
		// A wrong password gives null instead of the file.
		assertNull(cache.resolveFile("ann", "wrong", "docs$/a.txt"));
	}
}
