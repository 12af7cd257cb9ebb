package com.velronia.util;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiskBenchmarkTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Two threads, two passes each, of 1 MB files, all written, read back and deleted. */
	@Test
	public void everyPassWritesAndVerifiesItsFile() {
		// 2 threads × 2 passes give 4 results, and at 1 MB each the total is 4 << 20 bytes.
		DiskBenchmark.Summary s = new DiskBenchmark(1, 2).runBenchmark(tmp.getRoot(), 2, null);
		assertEquals(4, s.resultCount);
		assertEquals(0, s.incomplete);
		assertEquals(4L << 20, s.totalBytes);
		// Every file is deleted afterwards, which leaves the folder empty.
		assertEquals(0, tmp.getRoot().list().length);
	}
}
