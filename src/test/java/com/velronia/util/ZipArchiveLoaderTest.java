/*
 * Checks ZipArchiveLoader.getEntry on a zip that the test writes with a single entry under a
 * folder path. A present name gives its bytes and an absent one gives null.
 */
package com.velronia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipArchiveLoaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** What the archive class loader reads: an entry's bytes by name, null for a missing one. */
	@Test
	public void readsAnEntryByName() throws Exception {
		File zip = tmp.newFile("t.zip");
		// Closing the ZipOutputStream writes the archive's central directory, and without it the
		// file is not a readable zip.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("a/B.class"));
			out.write("payload".getBytes(StandardCharsets.US_ASCII));
		}
		ZipArchiveLoader loader = new ZipArchiveLoader(zip.getPath());
		// The entry is looked up by its full stored path with "/" separators.
		assertEquals("payload", new String(loader.getEntry("a/B.class"), StandardCharsets.US_ASCII));
		assertNull(loader.getEntry("a/C.class"));
	}
}
