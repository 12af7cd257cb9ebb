/*
 * Exercises FileMover's move, remove, deriveName and restore operations on small files written by
 * createTempFile. Each case builds a fresh mover, so the value read through getCount reflects only
 * that mover's calls. Several cases hold a source open with a FileInputStream so that an operation
 * fails, then check that the earlier work of the same mover is undone. The streams are closed
 * before the files are deleted at the end of each case.
 */
package com.velronia.cache4;

import com.velronia.util.FileUtils2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import junit.framework.TestCase;
import unnamed.StringDecoder;

/**
 * Tests the FileMover class.
 * 
 */

public class FileMoveTest extends TestCase {
	/*
	 * @see TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/*
	 * @see TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testMoveFiles() {
		File src = createTempFile(StringDecoder.decode(""));
		File dest = createTempFile(StringDecoder.decode(""));
		// Captured before the move because the assertions below expect src to end up with the
		// length dest had, while dest itself disappears.
		final long size = dest.length();
		FileMover mover;

		// Case 1: Move a file
		mover = new FileMover();
		assertTrue(mover.move(src, dest));
		assertFalse(dest.exists());
		assertEquals(src.length(), size);
		assertEquals(1, mover.getCount());
		src.delete();

		// Case 2: Move from a source that does not exist
		src = new File(StringDecoder.decode(""), //$NON-NLS-1$
				StringDecoder.decode("")); //$NON-NLS-1$
		dest = createTempFile(StringDecoder.decode("")); //$NON-NLS-1$
		mover = new FileMover();
		// A missing source still counts as success here, yet it leaves the count at zero.
		assertTrue(mover.move(src, dest));
		assertFalse(dest.exists());
		assertEquals(0, mover.getCount());
		src.delete();

		// Case 3: Move files where one source file is held open
		final File src1 = createTempFile(StringDecoder.decode("")); //$NON-NLS-1$
		final File dest1 = createTempFile(StringDecoder.decode("")); //$NON-NLS-1$
		final File src2 = createTempFile(StringDecoder.decode("")); //$NON-NLS-1$
		final File dest2 = createTempFile(StringDecoder.decode("")); //$NON-NLS-1$
		final File src3 = createTempFile(StringDecoder.decode("")); //$NON-NLS-1$
		final File dest3 = createTempFile(StringDecoder.decode("")); //$NON-NLS-1$
		mover = new FileMover();
		assertTrue(mover.move(src1, dest1));
		assertTrue(mover.move(src3, dest3));
		assertFalse(dest1.exists());
		assertTrue(src1.exists());
		assertFalse(dest3.exists());
		assertTrue(src3.exists());
		FileInputStream is = null;
		try {
			is = new FileInputStream(src2);
			is.read();
		} catch (final IOException e) {
			fail(e.getMessage());
			return;
		}
		// With src2 held open the move is expected to fail, and the assertions after it expect the
		// earlier moves of this mover to be reverted, so dest1 exists again and the count falls
		// back to 0.
		assertFalse(mover.move(src2, dest2));
		assertTrue(dest2.exists());
		assertTrue(src1.exists());
		assertTrue(dest1.exists());
		assertTrue(src2.exists());
		assertEquals(StringDecoder.decode(""), //$NON-NLS-1$
				src1.getName());
		assertEquals(StringDecoder.decode(""), //$NON-NLS-1$
				dest1.getName());
		assertEquals(0, mover.getCount());
		try {
			// Closed before the deletes below so the held file can be removed.
			is.close();
		} catch (final IOException e) {
			fail(e.getMessage());
		}
		src1.delete();
		dest1.delete();
		src2.delete();
		dest2.delete();
		src3.delete();
		dest3.delete();

	}

	public void testDerivedName() {
		final File src = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		final FileMover fMover = new FileMover();
		final File newFile = fMover.deriveName(src);

		// The derived name must be strictly longer than the source name, and restore must map it
		// back to the original name.
		assertTrue(src.getName().length() < newFile.getName().length());
		final File toFile = new FileMover().restore(newFile);

		assertEquals(toFile.getName(), src.getName());
	}

	private File createTempFile(String name) {
		final File file = new File(StringDecoder.decode(""), name); //$NON-NLS-1$
		if (file.exists() == true) {
			file.delete();
		}
		// The content starts with the name wrapped in fixed text, then 1 to 50 random characters,
		// so file lengths vary between runs.
		name = StringDecoder.decode("") + name + StringDecoder.decode(""); //$NON-NLS-1$
		name = name
				+ FileUtils2
						.randomString(FileUtils2.randomInt(1, 50));

		FileUtils2.writeFile(file, name);

		return file;
	}

	public void testRemove() {
		final File src1 = createTempFile(StringDecoder.decode("")); //$NON-NLS-1$
		final File src2 = createTempFile(StringDecoder.decode("")); //$NON-NLS-1$
		final File src3 = createTempFile(StringDecoder.decode("")); //$NON-NLS-1$

		// Test remove
		final FileMover mover = new FileMover();
		assertTrue(mover.remove(src1));
		assertTrue(mover.remove(src2));
		assertTrue(mover.remove(src3));
		assertFalse(src1.exists());
		assertFalse(src2.exists());
		assertFalse(src3.exists());
		assertEquals(3, mover.getCount());

		// Delete a combination of removable and non removable files
		final File src4 = createTempFile(StringDecoder.decode("")); //$NON-NLS-1$
		final File src5 = createTempFile(StringDecoder.decode("")); //$NON-NLS-1$
		final File src6 = createTempFile(StringDecoder.decode("")); //$NON-NLS-1$

		FileInputStream is = null;
		try {
			is = new FileInputStream(src5);
			is.read();
		} catch (final IOException e) {
			fail(e.getMessage());
			return;
		}

		final FileMover mover2 = new FileMover();
		assertTrue(mover2.remove(src4));
		// src5 is held open, so its removal is expected to fail, and the following assertions
		// expect src4 to be restored and the count reset to 0.
		assertFalse(mover2.remove(src5));
		assertTrue(src4.exists());
		assertTrue(src5.exists());
		assertTrue(src6.exists());
		assertEquals(0, mover2.getCount());

		try {
			is.close();
		} catch (final IOException e) {
			fail(e.getMessage());
		}
		src4.delete();
		src5.delete();
		src6.delete();
	}
}
