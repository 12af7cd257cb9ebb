/*
 * Builds a delta by hand as a sequence of regions, applies it to a twelve-byte base with a block
 * size of 4, and checks the bytes that come out.
 */
package com.velronia.delta;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.velronia.util.ByteArrays;

public class DeltaEngineTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each region is three ints and a long data length, followed by the data in ASCII; the byte
	 * layout of the numbers is whatever ByteArrays produces.
	 */
	private static void region(ByteArrayOutputStream d, int a, int b, int type, String data) throws Exception {
		d.write(ByteArrays.intToBytes(a));
		d.write(ByteArrays.intToBytes(b));
		d.write(ByteArrays.intToBytes(type));
		d.write(ByteArrays.longToBytes(data.length()));
		d.write(data.getBytes(StandardCharsets.US_ASCII));
	}

	@Test
	public void patchRebuildsTheFileFromBlocksOfTheBaseAndNewBytes() throws Exception {
		File base = tmp.newFile("base");
		Files.write(base.toPath(), "AAAABBBBCCCC".getBytes(StandardCharsets.US_ASCII));
		ByteArrayOutputStream delta = new ByteArrayOutputStream();
		region(delta, 0, 2, DeltaEngine.TYPE_ADD, "xy");
		region(delta, 1, 0, DeltaEngine.TYPE_ADD, "");
		region(delta, 2, -1, DeltaEngine.TYPE_COPY, "zzz");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (RandomAccessFile raf = new RandomAccessFile(base, "r")) {
			// With block size 4, the twelve-byte base is three blocks: block 0 AAAA, block 1 BBBB,
			// block 2 CCCC.
			new DeltaEngine().applyPatch(null, 4, new ByteArrayInputStream(delta.toByteArray()), raf, out, null);
		}
		// The expected output is xy, then block 2 (CCCC), then block 0 (AAAA), then zzz; block 1
		// (BBBB) does not appear.
		assertEquals("xyCCCCAAAAzzz", new String(out.toByteArray(), StandardCharsets.US_ASCII));
	}
}
