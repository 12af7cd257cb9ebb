/*
 * Exercises the recycle bin singleton end to end on real files. It deletes two files, restores
 * them by matching their absolute paths in the listing, then builds a folder holding three files
 * (one in a subdirectory), deletes it as a single entry and restores it. Because the singleton's
 * state persists, every count is checked relative to the size measured at the start.
 */
package com.velronia.wefmanager.recyclebin;

import com.velronia.util.FileUtils;
import com.velronia.util.FlaggedBase;
import com.velronia.fileops.FileOpsTool;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class RecycleBinTest {

	@Before
	public void setUp() throws Exception {
	}

	@Test
	public void testFolderRestore () {
		System.setProperty ("", unnamed.A.F(""));
		String username = unnamed.A.F("");
		String repoId = "";
		// Baseline count, so the assertions still hold if the bin already has entries.
		int originalCount = RecycleBin.getInstance().size();
		
		// Delete two files
		File baseDir = new File (unnamed.A.F(""));
		File f1 = new File (baseDir, unnamed.A.F(""));
		File f2 = new File (baseDir, unnamed.A.F(""));
		// The length must be read before deletion, since File.length returns 0 once the file is
		// gone.
		long f1Size = f1.length();		
		// For a single file, deletePath should report a count of 1 and a size equal to the length
		// read beforehand.
		FlaggedBase ret = RecycleBin.getInstance().deletePath (username, repoId, f1, true);
		assertEquals (f1Size,  ret.getSize());
		assertEquals (1, ret.getCount());
		
		long f2Size = f2.length();
		ret = RecycleBin.getInstance().deletePath (username, repoId, f2, true);
		assertEquals (f2Size,  ret.getSize());
		assertEquals (1, ret.getCount());
		assertEquals (originalCount+2, RecycleBin.getInstance().size());
		
		// Restore the above two test files from the recycle bin
		List <RecycleItem> list = RecycleBin.getInstance().listItems (SortOrder.DEFAULT);
		// Only the two entries whose original path matches the deleted files are passed to
		// removeItem; the asserts after the loop expect this to bring both files back and shrink
		// the bin to its baseline.
		for (RecycleItem item : list) {
			if (item.path.equals (f1.getAbsolutePath()) || item.path.equals (f2.getAbsolutePath()) ) {
				RecycleBin.getInstance().removeItem (item);			
			}
		}
		assertEquals (originalCount, RecycleBin.getInstance().size());
		assertTrue (f1.exists());
		assertTrue (f2.exists());
		
		// Create a folder and copy files into it
		File folder = new File (baseDir, unnamed.A.F(""));
		// A leftover folder is cleared first so the later file count of 3 stays exact.
		if (folder.exists ()) {
			if (!FileUtils.deleteDirectory(folder))
				fail (unnamed.A.F(""));
		}
			
		folder.mkdirs ();		
		File f1Copy = new File (folder, f1.getName());
		File f2Copy = new File (folder, f2.getName());
		FileOpsTool.createFileOps ().copyFile(f1, f1Copy);
		FileOpsTool.createFileOps ().copyFile(f2, f2Copy);
		
		File subDir = new File (folder, unnamed.A.F(""));
		subDir.mkdirs ();
		File f3Copy = new File (subDir, f1.getName());
		FileOpsTool.createFileOps ().copyFile(f1, f3Copy);
		
		// This folder has three files and one directory
		assertEquals (3, FileUtils.computeStats(folder, null).getCount());
		
		// Delete the folder to recycle bin
		RecycleBin.getInstance().delete(username, repoId, folder, true);
		// After deletion the folder itself must be gone from disk.
		assertFalse (folder.exists());
		
		// Ensure only one item appeared in recycle bin
		list = RecycleBin.getInstance().listItemsByName(SortOrder.DEFAULT, folder.getName());
		// The folder, with all its contents, is expected to occupy one bin entry found by its
		// name, not one entry per file.
		assertEquals (1, list.size());
		
		// Restore and test
		RecycleBin.getInstance().removeItem(list.get(0));
		assertEquals (originalCount, RecycleBin.getInstance().size());
		
		// Ensure the contents of the restored folder are intact
		assertTrue (folder.exists());		
		// The same count of three as before deletion shows the nested file survived the round
		// trip.
		assertEquals (3, FileUtils.computeStats(folder, null).getCount());
	}

	@After
	public void tearDown() throws Exception {
	}

}
