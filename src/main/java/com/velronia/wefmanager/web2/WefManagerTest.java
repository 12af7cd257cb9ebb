/*
 * JUnit test that starts the server through ServerLauncher before each test. Its one test method
 * then runs five private checks in order: two copy scenarios that send files with LargeFileSender
 * and copy the returned file, a URL fetch with a timeout, and two sends expected to end in ERROR.
 * The private methods carry no @Test, so JUnit runs only testAll, and the first failing assertion
 * stops the checks after it.
 */
package com.velronia.wefmanager.web2;

import com.velronia.codec.HttpClient;
import com.velronia.largefile.LargeFileSender;
import com.velronia.largefile.SendResult;
import com.velronia.largefile.SendStatus;
import com.velronia.fileops.FileOpsTool;
import com.velronia.sradef.ServerLauncher;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class WefManagerTest {

	/**
	 * Expects ERROR status for this source file and destination name.
	 */
	private void testErrorFileStatus() {
		LargeFileSender sender = new LargeFileSender();
		File file = new File(StringDecoder.decode(""));
		String destFileName = StringDecoder.decode("");
		
		SendResult result = sender.send(StringDecoder.decode(""), file, destFileName, null, null);
		Assert.assertEquals(SendStatus.ERROR, result.getStatus());
	}
	
	/**
	 * Same ERROR expectation, then prints the sender's message for inspection.
	 */
	private void testErrorStatusPrint() {
		
		LargeFileSender sender = new LargeFileSender();
		File file = new File(StringDecoder.decode(""));
		String uploadURL = StringDecoder.decode("");
		SendResult result = sender.send(uploadURL, file, StringDecoder.decode(""), null, null);
		Assert.assertEquals(SendStatus.ERROR, result.getStatus());
		System.out.println(result.getMessage());
	
	}

	/**
	 * An IOException fails the test with its message; the fetched text is only printed, not
	 * checked.
	 */
	private void testFetchUrl() { 
		HttpClient codec = new HttpClient();
		try {
			String value = codec.readTextWithTimeout(StringDecoder.decode(""), 30000);
			System.out.println(value);
			
		} catch (IOException e) {
			Assert.fail(e.getMessage());
		}
		
	}
	
	/**
	 * Two independent rounds: each send must report OK and a positive size before its returned
	 * file is copied to a second location.
	 */
	private void testCopyFiles() {

		LargeFileSender sendFileTest = new LargeFileSender();
		File file1 = new File(StringDecoder.decode(""));
		
		SendResult message = sendFileTest.send(StringDecoder.decode(""), file1, StringDecoder.decode(""), null, null);
		Assert.assertEquals(SendStatus.OK, message.getStatus());
		
		Assert.assertTrue(message.getSize() > 0L);
			
		File sourceFile = message.getFile();
		File destFile = new File(StringDecoder.decode(""));
		FileOpsTool.createFileOps().copyFile(sourceFile, destFile);
		
		
		LargeFileSender sendFileTest2 = new LargeFileSender();
		File file2 = new File(StringDecoder.decode(""));
		
		SendResult message2 = sendFileTest2.send(StringDecoder.decode(""), file2, StringDecoder.decode(""), null, null);
		Assert.assertEquals(SendStatus.OK, message2.getStatus());
		
		Assert.assertTrue(message2.getSize() > 0L);
			
		File sourceFile2 = message2.getFile();
		File destFile2 = new File(StringDecoder.decode(""));
		FileOpsTool.createFileOps().copyFile(sourceFile2, destFile2);
	}
	

	@Before
	public void setUp() throws Exception {
		// Starts the server with no arguments before each test.
		ServerLauncher.main(new String[0]);
	}

	@After
	public void tearDown() throws Exception {
	}
	
	/**
	 * One round of the copy scenario in testCopyFiles.
	 */
	private void testSingleCopy() {

		LargeFileSender sendFileTest = new LargeFileSender();
		File f = new File(StringDecoder.decode(""));
		
		SendResult message = sendFileTest.send(StringDecoder.decode(""), f, StringDecoder.decode(""), null, null);
		Assert.assertEquals(SendStatus.OK, message.getStatus());
		
		Assert.assertTrue(message.getSize() > 0L);
			
		File sourceFile = message.getFile();
		File destFile = new File(StringDecoder.decode(""));
		FileOpsTool.createFileOps().copyFile(sourceFile, destFile);
		
		
	}

	@Test
	public void testAll() {
		testCopyFiles();
		testSingleCopy();
		testFetchUrl();
		testErrorStatusPrint();
		testErrorFileStatus();
	}
}
