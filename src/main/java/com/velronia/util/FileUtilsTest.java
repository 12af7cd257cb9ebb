/*
 * Checks FileUtils directory helpers against real paths. It covers ancestor lookup, recursive
 * delete with counts and sizes, and recursive copy compared by file count. The size and delete
 * test creates its own tree; the copy test needs an existing source directory.
 */
package com.velronia.util;

import com.velronia.commons.app.ArbitraryFile;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class FileUtilsTest extends TestCase {

	public void testFileLookup () {
		File file = new File (StringDecoder.decode(""));
		// For a path that exists, findExistingAncestor is expected to return the same File.
		assertEquals (file, FileUtils.findExistingAncestor(file));
		
		file = new File (StringDecoder.decode(""));
		// Here the expected result is a different File, the nearest existing ancestor of the given
		// path.
		assertEquals (new File (StringDecoder.decode("")), FileUtils.findExistingAncestor(file));
		
		// null is expected when no ancestor of the path exists.
		assertEquals (null, FileUtils.findExistingAncestor(new File (StringDecoder.decode(""))));
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testCountsFiles() {
		File tmpDir = new File (StringDecoder.decode(""), StringDecoder.decode(""));
		tmpDir.mkdirs();
		File file1 = new File (tmpDir, StringDecoder.decode(""));
		File file2 = new File (tmpDir, StringDecoder.decode(""));
		try {
			ArbitraryFile.createFileFast(file1, 20.0);
			ArbitraryFile.createFileFast(file2, 30.0);

			File subFolder = new File (tmpDir, StringDecoder.decode(""));
			subFolder.mkdirs();
			File file3 = new File (subFolder, StringDecoder.decode(""));
			File file4 = new File (subFolder, StringDecoder.decode(""));
			ArbitraryFile.createFileFast(file3, 25.0);
			ArbitraryFile.createFileFast(file4, 35.0);
			
			// The expected total comes from the real file lengths, so the test does not depend on
			// how createFileFast interprets its size argument.
			long expectedSize = file1.length() + file2.length() + file3.length() + file4.length();

			// With a null filter, all four files, including the two in the subfolder, must be
			// counted and the whole tree removed.
			FolderStats fs = FileUtils.deleteFiles(tmpDir, (FileFilter) null);
			assertNotNull (fs);
			assertEquals (4, fs.fileCount);
			assertEquals (expectedSize, fs.totalSize);
			assertFalse (tmpDir.exists());
		} catch (IOException e) {
			// An IOException is only printed, so the test passes without running the asserts
			// above.
			e.printStackTrace();
		}

	}

	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testCopyFiles() {
		File sourceDir = new File (StringDecoder.decode(""), StringDecoder.decode(""));
		File destDir = new File (StringDecoder.decode(""), StringDecoder.decode(""));
		assertTrue (FileUtils.copyDirectory(sourceDir, destDir, new ArrayList()) > 0);
		assertTrue (destDir.exists());
		// Counts both trees recursively; equal counts are the only check on what was copied.
		assertEquals (FileUtils.countFiles (sourceDir, true, null), FileUtils.countFiles (destDir, true, null));
		FileUtils.deleteDirectory(destDir);
	}

}
