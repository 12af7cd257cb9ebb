/*
 * Checks TailReader on a 30-line file in which even lines end in " ok" plus two spaces and odd
 * lines in " fail". readLastLines collects the matching lines into a list, and readTail returns
 * them as one text.
 */
package com.velronia.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TailReaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The log views' tail: the last lines matching the pattern, oldest first, trimmed. */
	@Test
	public void lastMatchingLinesInFileOrder() throws Exception {
		File log = tmp.newFile("app.log");
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= 30; i++)
			sb.append("line ").append(i).append(i % 2 == 0 ? " ok  \n" : " fail\n");
		Files.write(log.toPath(), sb.toString().getBytes(StandardCharsets.US_ASCII));
		List<String> lines = new ArrayList<String>();
		// The last three of the fifteen "ok" lines are 26, 28 and 30, and true trims their
		// trailing spaces.
		new TailReader(log).readLastLines(3, "ok", true, lines);
		assertEquals(Arrays.asList("line 26 ok", "line 28 ok", "line 30 ok"), lines);
		// With a null pattern and no trimming, the single last line keeps its spaces and ends with
		// FileUtils2.LINE_SEPARATOR.
		assertEquals("line 30 ok  " + FileUtils2.LINE_SEPARATOR, new TailReader(log.getPath()).readTail(1, null, false));
	}
}
