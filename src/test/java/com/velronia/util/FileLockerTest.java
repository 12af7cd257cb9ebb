/*
 * Two FileLocker instances contend for one file. While the first holds it, the second is refused
 * by both acquire and lockFile, and after release lockFile succeeds.
 */
package com.velronia.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileLockerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aHeldLockIsRefusedUntilReleased() throws Exception {
		File f = tmp.newFile("lock");
		FileLocker first = new FileLocker(), second = new FileLocker();
		assertTrue(first.acquire(f.toPath()));
		assertFalse(second.acquire(f.toPath()));
		assertFalse(second.lockFile(f));
		first.release();
		assertTrue(second.lockFile(f));
		// A path that does not exist makes acquire return false instead of throwing.
		assertFalse(new FileLocker().acquire(new File(tmp.getRoot(), "missing").toPath()));
	}
}
