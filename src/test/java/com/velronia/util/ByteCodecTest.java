/*
 * Writes a short binary file, runs ByteCodec.main on its path, and checks that the file now holds
 * the standard base64 of the original bytes.
 */
package com.velronia.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ByteCodecTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The command line encodes the file in place as base64. */
	@Test
	public void mainEncodesTheFileAsBase64() throws Exception {
		File f = tmp.newFile("data.bin");
		// Includes 0 and a byte above 127, so bytes that are not printable ASCII are encoded too.
		byte[] data = { 0, 1, 2, (byte) 250, 'x', 'y', 'z', '?' };
		Files.write(f.toPath(), data);
		ByteCodec.main(new String[] { f.getPath() });
		// Read as US-ASCII because base64 output uses only ASCII characters.
		assertEquals(Base64.getEncoder().encodeToString(data), new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII));
	}
}
