/*
 * Exercises FileAccess implementations with JUnit 3 tests. One test runs an ACL round trip on a
 * freshly written file. Another checks that hasNoFileStore leaves the modification time untouched,
 * and a third times StandardFileOps against NioFileAccess listing one directory. printAcl dumps
 * the owner and ACL entries to standard output, so the change made by addAclEntry shows in the
 * test log.
 */
package com.velronia.fileops;

import com.velronia.util.FileUtils2;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclFileAttributeView;
import java.util.Iterator;
import java.util.List;

import junit.framework.TestCase;

/**
 * Unit tests for the FileAccess implementations
 */
public class FileOpsTest extends TestCase {
	private void printAcl(File file) {
		AclFileAttributeView view = Files.getFileAttributeView(file.toPath(),
				AclFileAttributeView.class);
		// Errors reading the owner or the ACL are printed to standard error rather than failing
		// the calling test.
		try {
			System.out.println(view.getOwner());

			for (Iterator<AclEntry> iterator = view.getAcl().iterator(); iterator
					.hasNext();) {
				AclEntry entry = iterator.next();
				System.out.println(entry);
			}

			System.out.println();
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
	}

	public void testModifiedTimeUnchanged() {
		FileAccess ops = FileOpsTool.createFileOps();
		File f = new File("", "");
		// Captured before the call so the assertion below shows that hasNoFileStore does not touch
		// the file's timestamp.
		long lastModified = f.lastModified();
		assertTrue(ops.hasNoFileStore(f));
		assertEquals(f.lastModified(), lastModified);
	}

	/**
	 * @see junit.framework.TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/**
	 * @see junit.framework.TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testListingPerformance() {
		FileUtils2.createFile("", "");

		File testDir = new File("");

		testDir = new File("");
		if (!testDir.exists()) {
			fail(testDir + "");
		}

		FileAccess ops = new StandardFileOps();
		String pattern = "";

		long st = System.currentTimeMillis();
		List<File> list1 = ops.listFiles(testDir, pattern);
		long duration1 = System.currentTimeMillis() - st;

		ops = new NioFileAccess();
		st = System.currentTimeMillis();
		List<File> list2 = ops.listFiles(testDir, pattern);
		long duration2 = System.currentTimeMillis() - st;
		// Only prints the two durations and result sizes; nothing asserts that the implementations
		// agree or which one is faster.
		System.out.println("" + duration1 + ""
				+ duration2 + "" + list1.size() + ""
				+ list2.size());
	}

	public void testFileLifecycle() {
		FileAccess ops = FileOpsTool.createFileOps();
		File tempFile = new File("", "");
		// Deleting first makes the ACL status below come from a newly written file rather than a
		// leftover one.
		tempFile.delete();
		FileUtils2.writeFile(tempFile, "");
		assertEquals(2, ops.getAclStatus(tempFile, ""));

		// ACL on the File
		System.out.println("");
		printAcl(tempFile);

		// Add an ACL entry to the same file
		assertTrue(ops.addAclEntry(tempFile, ""));

		// Take a quick peek at the file permission now
		System.out.println("");
		printAcl(tempFile);

		// Check the ACL status again
		assertEquals(1, ops.getAclStatus(tempFile, ""));

		// Remove test file
		tempFile.delete();
	}
}
