package com.velronia.util;

import static org.junit.Assert.assertArrayEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.DataFormatException;

import org.junit.Test;

public class ZipUtilTest {

	/** Deflated data come back whole; cut short, they are refused rather than read for ever. */
	@Test(timeout = 10000)
	public void inflatesWholeDataAndRefusesCutData() throws Exception {
		// The text repeats, so deflate has something to compress.
		byte[] text = "some text, some text, some text".getBytes(StandardCharsets.UTF_8);
		byte[] packed = ZipUtil.deflate(text);
		assertArrayEquals(text, ZipUtil.inflate(packed));
		try {
			// Half the bytes lack the end of the deflate stream, so inflate must throw, and the
			// timeout catches a loop waiting for more input.
			ZipUtil.inflate(Arrays.copyOf(packed, packed.length / 2));
			throw new AssertionError("cut data inflated");
		} catch (DataFormatException expected) {
			// refused
		}
	}
}
