/*
 * JUnit 3 tests that run HttpClient against network URLs and a local file, so their results depend
 * on network access. testDownloadFile expects one download to succeed and a second to fail with
 * FileNotFoundException. testFetchBytes covers fetchBytes for a remote URL and a local file URI.
 * testFetchText sends extra request headers and reads text with an explicit and the default
 * timeout.
 */
package com.velronia.codec;

import com.velronia.util.AppContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class HttpDownloadTest extends TestCase {

	/*
	 * @see TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/*
	 * @see TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testDownloadFile() {
		String css1 = StringDecoder.decode("");
		File tempFile = AppContext.getTempFileFactory().getFile();
		try {
			boolean success = new HttpClient().downloadToFile(tempFile, css1);
			assertTrue(success);

			String css2 = StringDecoder.decode("");
			try {
				// HttpURLConnection.getInputStream throws FileNotFoundException for a 404 or 410
				// response, and openStreamWithTimeout reaches it before anything is saved; fail
				// runs only if this download returns normally.
				new HttpClient().downloadToFile(tempFile, css2);
				fail(StringDecoder.decode(""));
			} catch (FileNotFoundException e) {
				// Verified
			}
		}
		catch (IOException ioe) {
			fail(new StringBuilder(StringDecoder.decode("")).append(ioe.getMessage()).toString());
		}
		finally {
			// Runs in finally, so the temporary file is removed whether the assertions pass or
			// fail.
			tempFile.delete();
		}	
	}
	
	public void testFetchBytes() {
		try {
			String css1 = StringDecoder.decode("");
			byte bytes1[] = new HttpClient().fetchBytes(css1);
			assertTrue(bytes1 != null);
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(bytes1.length).append(StringDecoder.decode("")).toString());
		
			String localFileUrl = new File(StringDecoder.decode("")).toURI().toString();
			// A URI built from a local File exercises fetchBytes with a non-HTTP URL.
			byte bytes2[] = new HttpClient().fetchBytes(localFileUrl);
			assertTrue(bytes2 != null);
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(bytes2.length).append(StringDecoder.decode("")).toString());
		
			String localFile = StringDecoder.decode("");
			assertTrue(bytes2 != null);
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(bytes2.length).append(StringDecoder.decode("")).toString());
		}
		catch (IOException ioe) {
			// Any IOException is only printed, so the test still passes.
			ioe.printStackTrace();
		}
	}
	
	public void testFetchText() {
		try {
			String css1 = StringDecoder.decode("");
			
			HttpClient httpClient = new HttpClient();
			// These headers are applied by configureConnection after its defaults, so they
			// override any header of the same name.
			httpClient.addRequestHeader(StringDecoder.decode(""), StringDecoder.decode(""));
			httpClient.addRequestHeader(StringDecoder.decode(""), "");
			httpClient.addRequestHeader(StringDecoder.decode(""), StringDecoder.decode(""));
			httpClient.addRequestHeader(StringDecoder.decode(""), StringDecoder.decode(""));
			
			// 30000 ms becomes the connection's read timeout through setReadTimeout.
			String text1 = httpClient.readTextWithTimeout(css1, 30000);
			assertTrue(text1.length() > 0);
			
			String css2 = StringDecoder.decode("");
			HttpClient httpClient2 = new HttpClient();
			// readTextDefault uses a read timeout of 7200000 ms, which is two hours.
			String text2 = httpClient2.readTextDefault(css2);
			System.out.println(text2);
			
			String css3 = StringDecoder.decode("");
			new HttpClient().readTextDefault(css3);
			fail(StringDecoder.decode(""));
		}
		catch (FileNotFoundException fnfe) {
			// OK
		}
		catch (IOException e) {
			// An IOException other than FileNotFoundException is printed and does not fail the
			// test.
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
	}

}
