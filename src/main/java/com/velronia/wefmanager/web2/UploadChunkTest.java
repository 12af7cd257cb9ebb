/*
 * Exercises chunked uploads: the server is launched once, a source file is split into 5 MB chunks,
 * and each chunk is posted as form fields through HttpClient with a random uid shared across the
 * file plus its chunk number and total. The text test sends chars unencoded; the binary test
 * encodes bytes and asserts on each response. Only the final response is saved to a destination
 * file.
 */
package com.velronia.wefmanager.web2;

import com.velronia.codec.HttpClient;
import com.velronia.util.ByteCodec;
import com.velronia.util.FileUtils2;
import com.velronia.sradef.ServerLauncher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class UploadChunkTest	{

	/**
	 * Static because JUnit builds a new instance for every test method; an instance field would
	 * reset and the server would be launched before each test.
	 */
	static boolean initialized = false;
	
	@Before
	public void setUp() throws Exception {
		if (!initialized) {
			ServerLauncher.main(new String[0]);
			initialized = true;
		}
	}

	@After
	public void tearDown() throws Exception {
	}
	
	@Test
	public void testTextUpload()	{
		try {			
			File source = new File(StringDecoder.decode(""));
			File dest = new File(StringDecoder.decode(""));
			int chunkLength = 5*1024*1024; /* 5 MB */
			Reader reader = new BufferedReader(new FileReader(source));
			char[] chunk = new char[chunkLength];
			int chunkNumber = 1;
			int bytesRead = 0;
			// Ceiling division: a 12 MB file gives 12 / 5 = 2 full chunks, and the 2 MB remainder
			// adds a third, so totalChunks is 3.
			int totalChunks = (int) (source.length() / chunkLength);
			if (source.length() % chunkLength > 0) {
				totalChunks++;
			}
			String uid = FileUtils2.randomString(20);
			
			/**
			 * Read the text file one chunk at a time
			 */
			while ((bytesRead = reader.read(chunk)) != -1) {
				
				// Every chunk before the last is expected to fill the buffer; only the last may be
				// shorter.
				if (chunkNumber < totalChunks) {
					Assert.assertEquals(bytesRead, chunkLength);
				}
				String res = buildTextPayload(chunk, totalChunks, chunkNumber, uid);
				if (chunkNumber == totalChunks) {					
					FileUtils2.writeString(dest, res);
				}
				chunkNumber++;
			}
			reader.close();
		}
		catch (IOException ie)	{
			Assert.fail(ie.getMessage());
		}
		
	}
	
	
	@Test
	public void testBinaryUpload()	{
		try {		
			File source = new File(StringDecoder.decode(""));
			File dest = new File(StringDecoder.decode(""));
			int chunkLength = 5*1024*1024; /* 5 MB */
			FileInputStream in = new FileInputStream(source);
			byte[] chunk = new byte[chunkLength];
			int chunkNumber = 1;
			int bytesRead = 0;
			int totalChunks = (int) (source.length() / chunkLength);
			if (source.length() % chunkLength > 0) {
				totalChunks++;
			}
			String uid = FileUtils2.randomString(20);
			String clientId = "";
			
			/**
			 * Read the file one chunk at a time
			 */
			while ((bytesRead = in.read(chunk)) != -1) {
				if (chunkNumber < totalChunks) {
					Assert.assertEquals(bytesRead, chunkLength);
				}
				String res = buildBinaryPayload(chunk, totalChunks, chunkNumber, uid, source.getName(), clientId);
				Assert.assertNotNull(res);
				if (chunkNumber == totalChunks) {					
					FileUtils2.writeString(dest, res);
					// The final response must contain one marker past position zero, while every
					// earlier response must start with another marker.
					Assert.assertTrue(res.indexOf(StringDecoder.decode("")) > 0);
				}
				else {
					Assert.assertTrue(res.startsWith(StringDecoder.decode("")));
				}
				
				chunkNumber++;
			}
			
			in.close();
		}
		catch (IOException ie)	{
			Assert.fail(ie.getMessage());
		}
	}

	private String buildBinaryPayload(byte[] chunk, int totalChunks, int chunkCount, String uid, String fileName, String clientId) {
		HttpClient client = new HttpClient();
		String url = "";
		Map<String, String> formParams = new HashMap<>();
		formParams.put("uid", StringDecoder.decode(""));
		formParams.put("", clientId);
		formParams.put(StringDecoder.decode(""), StringDecoder.decode(""));
		// The raw bytes are turned into text with ByteCodec so they can be carried as a form field
		// value.
		formParams.put(StringDecoder.decode(""), new String(ByteCodec.encode(chunk) ));
		formParams.put(StringDecoder.decode(""), uid);
		formParams.put(StringDecoder.decode(""), String.valueOf(chunkCount));
		formParams.put(StringDecoder.decode(""), String.valueOf(totalChunks));	

		formParams.put(StringDecoder.decode(""), "");
		formParams.put(StringDecoder.decode(""), "");

		formParams.put(StringDecoder.decode(""), StringDecoder.decode(""));
		formParams.put(StringDecoder.decode(""), fileName);
		// An IOException yields null instead of failing here; the binary test's assertNotNull
		// turns that into a failure.
		try {
			return client.postFormText(url, formParams);
		} catch (IOException e) {
			return null;
		}

	}

	/**
	 * Posts one text chunk without encoding, along with the upload uid and its chunk position, and
	 * returns the response text or null on IOException; the text test does not check the result.
	 */
	private String buildTextPayload(char[] chunk, int totalChunks, int chunkCount, String uid) {
		HttpClient client = new HttpClient();
		String url = "";
		Map<String, String> formParams = new HashMap<>();
		formParams.put("uid", StringDecoder.decode(""));
		formParams.put("", "");
		formParams.put(StringDecoder.decode(""), StringDecoder.decode(""));
		
		formParams.put(StringDecoder.decode(""), new String(chunk));
		formParams.put(StringDecoder.decode(""), uid);
		formParams.put(StringDecoder.decode(""), String.valueOf(chunkCount));
		formParams.put(StringDecoder.decode(""), String.valueOf(totalChunks));
		
		try {
			return client.postFormText(url, formParams);
		} catch (IOException e) {
			return null;
		}
	}
	
	
}
