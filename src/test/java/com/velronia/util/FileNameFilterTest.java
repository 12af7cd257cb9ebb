/*
 * Checks FileNameFilter used as the filter of File.list. Names ending in a suffix from the
 * constructor or addIncludeSuffix are kept, and addExcludeSuffix removes names again. setMode
 * decides whether folders can match.
 */
package com.velronia.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileNameFilterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Files with an included suffix are listed unless an excluded suffix matches; folders only when asked for. */
	@Test
	public void includeAndExcludeSuffixes() throws Exception {
		// "skip-me.log" ends in both the included ".log" and the excluded "-me.log", so it shows
		// that the exclusion wins.
		for (String n : new String[] { "a.log", "b.txt", "old.log.bak", "skip-me.log" })
			tmp.newFile(n);
		tmp.newFolder("dir.log");
		FileNameFilter f = new FileNameFilter(".log");
		f.addIncludeSuffix(".bak");
		f.addExcludeSuffix("-me.log");
		assertEquals(Arrays.asList("a.log", "old.log.bak"), sorted(tmp.getRoot().list(f)));
		f.setMode(FileNameFilter.MODE_ALL);
		// "dir.log" is listed only after MODE_ALL, while "b.txt" matches no suffix in either mode.
		assertEquals(Arrays.asList("a.log", "dir.log", "old.log.bak"), sorted(tmp.getRoot().list(f)));
	}

	private static java.util.List<String> sorted(String[] names) {
		// File.list gives no fixed order, so the names are sorted before they are compared.
		Arrays.sort(names);
		return Arrays.asList(names);
	}
}
