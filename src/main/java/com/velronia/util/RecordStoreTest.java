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
			re.parse(StringDecoder.decode(EMPTY));
			String value = re.getValue();
			assertEquals(StringDecoder.decode(EMPTY), value);
		}
		{
			re.parse(StringDecoder.decode(EMPTY));
			String value = re.getValue();
			assertEquals(StringDecoder.decode(EMPTY), value);
		}
	}

	public void testLookup() {
		HttpFetcher hf = new HttpFetcher();
		assertNotNull(hf.fetch(StringDecoder.decode(EMPTY)));
		
		{
			Record result = hf.fetch(StringDecoder.decode(EMPTY));
			assertNotNull(result);
			if (result.isParsed()) {
				assertTrue(result.isOk());
				assertEquals(0, result.getCode());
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
			assertEquals(StringDecoder.decode(EMPTY), result.getLabel());
			assertNotNull(result);
			assertEquals(2, result.getCode());
		}
		{
			StringDecoder.decode(EMPTY);
			Record result = hf.fetch(StringDecoder.decode(EMPTY));
			assertNotNull(result);
			assertEquals(StringDecoder.decode(EMPTY), result.getValue());
		}
		{
			assertNotNull(hf.fetch(StringDecoder.decode(EMPTY)));
		}
	}

	private static final String EMPTY = "";

}
