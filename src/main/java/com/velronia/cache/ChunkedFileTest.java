package com.velronia.cache;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class ChunkedFileTest {

	@After
	public void tearDown() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
	}


	/**
	 * Reads every page of the given file and verifies the page sizes.
	 * 
	 * @param fileName
	 */
	private void verifyChunks(String fileName) {
		File file = new File(StringDecoder.decode(""), fileName);
		try {
			PageReader pageReader = new PageReader(file);
			long pageCount = pageReader.getPageCount();
			int cntr = 0;
			for (; cntr < pageCount; cntr++) {
				byte [] buffer = pageReader.readNextPage();

				// If not the last record then verify the page size OR if its a single
				// record (page) length, then also page size is verified !
				if (cntr < pageCount-1 || file.length() == pageReader.getPageSize()) {
					Assert.assertEquals(20971520, buffer.length);
				}
				System.out.println(StringDecoder.decode("") + (cntr + 1) + StringDecoder.decode("") + buffer.length);
			}
		} catch (IOException e) {
			Assert.fail(e.getMessage());
		}
	}

	@Test
	public void testReadChunks() {
		verifyChunks(StringDecoder.decode(""));
	}

}
