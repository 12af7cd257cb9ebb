package com.velronia.delta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSplitterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The copy-range job: bytes from start up to (not including) end go to the target file. */
	@Test
	public void copiesTheByteRange() throws Exception {
		File src = tmp.newFile("src"), dst = new File(tmp.getRoot(), "dst");
		Files.write(src.toPath(), "0123456789".getBytes(StandardCharsets.US_ASCII));
		new FileSplitter(null).copyRange(2, 7, src.getPath(), dst.getPath());
		assertEquals("23456", new String(Files.readAllBytes(dst.toPath()), StandardCharsets.US_ASCII));
		assertEquals(3, new FileSplitter(null).partCount(2500, 1000));
	}

	/** A part size below one buffer is taken as one buffer, which is more than this small file holds. */
	@Test
	public void aPartSizeBelowOneBufferIsRaisedToOneBuffer() throws Exception {
		File src = tmp.newFile("small");
		Files.write(src.toPath(), new byte[100]);
		assertNull(new FileSplitter(null).splitFile(src.getPath(), 1000, "part", 1, -1));
	}
}
