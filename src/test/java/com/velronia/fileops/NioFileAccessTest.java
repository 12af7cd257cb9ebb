/*
 * Runs NioFileAccess through copy, move and replace on files in a temporary folder, checking the
 * content after each step. It then replaces once more through StandardFileOps.
 */
package com.velronia.fileops;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NioFileAccessTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void copiesAndMovesFiles() throws Exception {
		File source = tmp.newFile("a.dat");
		byte[] data = { 1, 2, 3, 4 };
		Files.write(source.toPath(), data);
		// FileOpsTool.createFileOps() picks the class from a system property whose name is a hidden string
		FileAccess access = new NioFileAccess();

		File copy = new File(tmp.getRoot(), "b.dat");
		assertTrue(access.copy(source, copy));
		assertArrayEquals(data, Files.readAllBytes(copy.toPath()));

		File moved = new File(tmp.newFolder("sub"), "c.dat");
		// Afterwards the source must be gone, so this counts as a move and not only a copy.
		assertTrue(access.moveFileOrCopy(copy, moved, true));
		assertFalse(copy.exists());
		assertArrayEquals(data, Files.readAllBytes(moved.toPath()));
		assertTrue(access.isRegularFile(moved));

		File replacement = tmp.newFile("d.dat");
		Files.write(replacement.toPath(), new byte[] { 9 });
		// The target already exists, and its content is overwritten by the replacement's.
		assertTrue(access.replaceFile(replacement, moved));
		assertArrayEquals(new byte[] { 9 }, Files.readAllBytes(moved.toPath()));
		Files.write(replacement.toPath(), new byte[] { 7 });
		// StandardFileOps is checked on the same pair: the target ends with the new byte 7.
		assertTrue(new StandardFileOps().replaceFile(replacement, moved));
		assertArrayEquals(new byte[] { 7 }, Files.readAllBytes(moved.toPath()));
	}
}
