/*
 * Tests CacheFolder housekeeping with JUnit. One test builds a folder, rotates its files and
 * expects two files below it. The other checks the error codes of purgeOldFiles, then checks that
 * only files older than the retention period are deleted and that their summed length is returned.
 * Each test builds its own directory tree and deletes it at the end.
 */
package com.velronia.wefmanager.catalog;

import com.velronia.errors.ServiceException;
import com.velronia.util.FileUtils;
import com.velronia.util.FileUtils2;
import com.velronia.sradef.config.SettingsStore;

import java.io.File;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class CleanupTest 
{

	@Test
	public void testStoreOperations() 
	{
		File topFolder = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		topFolder.mkdirs();
		CacheFolder folder = new CacheFolder();
		folder.setDir(topFolder.getAbsolutePath());
		folder.setAlias(StringDecoder.decode(""));
		folder.setLabel(StringDecoder.decode(""));
		folder.setName(StringDecoder.decode(""));
		
		folder.rotateFiles();

		// Two files are expected under the top folder once rotateFiles has run on it.
		Assert.assertEquals(2L, FileUtils.computeStats(topFolder, null).getCount());

		// Clean up
		FileUtils.deleteDirectory(topFolder);
	}

	@Before
	public void setUp() throws Exception 
	{
	}

	@After
	public void tearDown() throws Exception 
	{
	}

	@Test
	public void testExpiredFiles() 
	{
		try {
			// Stores a short setting of 2 before the folder is built; any ServiceException fails
			// the test with its message.
			SettingsStore.getInstance().put("", "", (short) 2);
		} catch (ServiceException e1) {
			Assert.fail(e1.getMessage());
		}
		
		File topFolder = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		topFolder.mkdirs();
		CacheFolder folder = new CacheFolder();
		folder.setDir(topFolder.getAbsolutePath() + StringDecoder.decode(""));
		folder.setAlias(StringDecoder.decode(""));
		folder.setLabel(StringDecoder.decode(""));
		folder.setName(StringDecoder.decode(""));
		
		// When the directory points at a path built by appending to the top folder, -1 is
		// expected. Once it points at the real folder, but before setRetentionDays is called, -2
		// is expected.
		Assert.assertEquals(-1L, folder.purgeOldFiles());
		
		folder.setDir(topFolder.getAbsolutePath()); // reset
		Assert.assertEquals(-2L, folder.purgeOldFiles());

		
		// Create some files
		folder.setRetentionDays(5);
		File f1 = new File(topFolder, StringDecoder.decode(""));
		File old = new File(topFolder, StringDecoder.decode(""));
		FileUtils2.writeFile(f1, StringDecoder.decode(""));
		FileUtils2.writeFile(old, StringDecoder.decode(""));
		
		File topFolder2 = new File(topFolder, StringDecoder.decode(""));
		topFolder2.mkdirs();
		File f2 = new File(topFolder2, StringDecoder.decode(""));
		File old2 = new File(topFolder2, StringDecoder.decode(""));
		File old2recent = new File(topFolder2, StringDecoder.decode(""));
		FileUtils2.writeFile(f2, StringDecoder.decode(""));
		FileUtils2.writeFile(old2, StringDecoder.decode(""));
		FileUtils2.writeFile(old2recent, StringDecoder.decode(""));
		
		Assert.assertTrue(old.exists());
		// Ages old and old2 by 7 days, two past the 5-day retention, so both should be purged.
		// old2recent is set to 5 days minus one hour, so it stays inside the period.
		old.setLastModified(System.currentTimeMillis() - 1000L * 3600 * 24 * (5+2));
		old2.setLastModified(System.currentTimeMillis() - 1000L * 3600 * 24 * (5+2));
		old2recent.setLastModified(System.currentTimeMillis() - 1000L * 3600 * 24 * 5 + 1000L * 3600);

		// The return value is the number of bytes freed, so it must equal the two lengths read
		// before the files are removed. old2 sits in the subfolder, so the purge must reach nested
		// directories.
		long totalSize = old.length() + old2.length();
		Assert.assertEquals(totalSize, folder.purgeOldFiles());
		Assert.assertFalse(old.exists());
		Assert.assertTrue(f1.exists());
		
		// Clean up
		FileUtils.deleteDirectory(topFolder);
	}
}
