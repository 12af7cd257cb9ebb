package com.velronia.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The end of an upload as UdpFileSender runs it: the joined content is written to the cache file of the page index
 * and revision (verifyHash), which is then stamped with the time the session header gave once its size matches
 * (finishSession). The header fields are set as CachedFile(in, 2) sets them (its suffix decoding stops at StreamCodec).
 */
public class CachedFileTest
{
	@Test
	public void writesTheContentAndStampsTheFile() throws Exception
	{
		byte[] data = "cached page content".getBytes(StandardCharsets.UTF_8);
		CachedFile cf = new CachedFile();
		cf.pageIndex = 7;
		cf.revision = 42L;
		cf.size = data.length;
		cf.lastModified = 1000000000000L;
		File file = FileCache.getInstance().fileFor(7, 42L, null);
		file.delete();

		cf.chunks = new byte[][] { data };
		cf.writeFile();
		cf.checkFile();
		assertArrayEquals(data, Files.readAllBytes(file.toPath()));
		assertEquals(1000000000000L, file.lastModified());
	}

	/** An entry unused for two hours whose mark is older than the half hour the cleanup keeps it: dropped. */
	@Test
	public void cleanupDropsAnIdleEntryOnceItsMarkIsOld()
	{
		FileCache cache = new FileCache();
		CachedFile cf = new CachedFile();
		cf.offset = System.currentTimeMillis() - 2 * 3600000L;
		cf.spare = cf.offset;
		cache.firstSlots[3] = cf;
		assertEquals(1, cache.cleanup(true));
		assertEquals(null, cache.firstSlots[3]);
	}
}
