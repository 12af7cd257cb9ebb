/*
 * Runs the comparator's command-line entry point on two files that share the prefix "hello " and
 * checks that the third path receives exactly that common prefix and nothing more.
 */
package com.velronia.delta;

import static org.junit.Assert.assertArrayEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileComparatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesTheCommonPrefixOfTwoFiles() throws Exception {
		Path a = tmp.newFile("a").toPath(), b = tmp.newFile("b").toPath(), out = tmp.getRoot().toPath().resolve("out");
		Files.write(a, "hello world".getBytes(StandardCharsets.US_ASCII));
		Files.write(b, "hello there".getBytes(StandardCharsets.US_ASCII));
		// The arguments are the two inputs, then the output path, which does not exist before the
		// call.
		FileComparator.main(new String[] { a.toString(), b.toString(), out.toString() });
		assertArrayEquals("hello ".getBytes(StandardCharsets.US_ASCII), Files.readAllBytes(out));
	}
}
