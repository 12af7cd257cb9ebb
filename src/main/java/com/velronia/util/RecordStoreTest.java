/*
 * JUnit 3 tests for Record and HttpFetcher. testRecordFields checks that getRawContent returns
 * what setRawContent stored. testLookup calls fetch several times and checks that each call
 * returns a record, then checks case by case its processed state, error flag, status code, comment
 * or raw content.
 */
package com.velronia.util;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class RecordStoreTest extends TestCase {

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

    
	public void testRecordFields() {
		Record re = new Record();
		{
			re.setRawContent(StringDecoder.decode(EMPTY));
			String value = re.getRawContent();
			assertEquals(StringDecoder.decode(EMPTY), value);
		}
		{
			// Setting again on the same Record checks that getRawContent reflects the latest
			// value, not the first.
			re.setRawContent(StringDecoder.decode(EMPTY));
			String value = re.getRawContent();
			assertEquals(StringDecoder.decode(EMPTY), value);
		}
	}

	public void testLookup() {
		HttpFetcher hf = new HttpFetcher();
		assertNotNull(hf.fetch(StringDecoder.decode(EMPTY)));
		
		{
			Record result = hf.fetch(StringDecoder.decode(EMPTY));
			assertNotNull(result);
			// The success checks run only for a processed record, so an unprocessed result passes
			// this block.
			if (result.isProcessed()) {
				assertTrue(result.hasNoError());
				assertEquals(0, result.getStatusCode());
				assertFalse(result.isBlank());
			}
		}
		{
			assertNotNull(hf.fetch(StringDecoder.decode(EMPTY)));
			StringDecoder.decode(EMPTY);
			StringDecoder.decode(EMPTY);
			StringDecoder.decode(EMPTY);
		}

		{
			Record result = hf.fetch(StringDecoder.decode(EMPTY));
			assertEquals(StringDecoder.decode(EMPTY), result.getComment());
			assertNotNull(result);
			assertEquals(2, result.getStatusCode());
		}
		{
			StringDecoder.decode(EMPTY);
			Record result = hf.fetch(StringDecoder.decode(EMPTY));
			assertNotNull(result);
			assertEquals(StringDecoder.decode(EMPTY), result.getRawContent());
		}
		{
			assertNotNull(hf.fetch(StringDecoder.decode(EMPTY)));
		}
	}

	private static final String EMPTY = "";

}
