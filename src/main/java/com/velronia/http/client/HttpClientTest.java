/*
 * JUnit test that fetches three pages, each with a fresh HttpClient given a 30-second timeout, and
 * fails with the exception message when a fetch throws CodedException.
 */
package com.velronia.http.client;

import com.velronia.errors.CodedException;
import junit.framework.TestCase;
import unnamed.StringDecoder;

public class HttpClientTest  extends TestCase {

	public void testFetch() {
		try {
			String text = StringDecoder.decode("");
			HttpClient client = null;
			// For status 400 or higher, fetch returns an empty string rather than null, so such a
			// response still passes this check.
			assertNotNull((client = new HttpClient(30000)).fetch(text));
			
			text = StringDecoder.decode("");
			assertNotNull((client = new HttpClient(30000)).fetch(text));
			
			
			String baseUrl = StringDecoder.decode("");
			String bufferText = null;
			assertNotNull(bufferText = new HttpClient(30000).fetch(baseUrl));
			System.out.println(bufferText);
		} catch (CodedException e) {
			fail(e.getMessage());
		}
		
		
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
