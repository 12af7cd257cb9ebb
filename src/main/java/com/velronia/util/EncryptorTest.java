/*
 * Exercises FileReplacer against fixture files, comparing each result with expected text.
 * testRoundTrip runs replaceTokens on the source and expected strings that setUp loads.
 * testFileOperations mostly works on scratch copies of fixtures, because replaceInFile and
 * replaceInHtmlAttributes rewrite the file they are given. Every IOException is turned into a test
 * failure through fail.
 */
package com.velronia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class EncryptorTest extends TestCase {

	String source;
	String expected;

	private static final String emptyPrefix = "";
	private static final String emptySuffix = "";
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();

		// setUp runs before each test method, so both strings are read again for every test.
		source =FileUtils2.readResource("");
		expected =FileUtils2.readResource("");
	}

	public void testRoundTrip(){
		FileReplacer encryptor = new FileReplacer();
		String result = encryptor.replaceTokens(source, StringDecoder.decode(""), StringDecoder.decode("") );
		assertEquals(expected, result);
	}
	
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testFileOperations(){
		FileReplacer encryptor = new FileReplacer();
		
		// The fixture is copied to this scratch file so that replaceInFile edits the copy; the
		// copy is deleted only after the assertion passes, since a failed assertEquals throws
		// before delete.
		File secondFile = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		try {
			FileUtils2.copyFile(new File("") , secondFile);
		} catch (IOException e) {
			fail(StringDecoder.decode(""));
		}
		try {
			encryptor.replaceInFile(secondFile, StringDecoder.decode(""), StringDecoder.decode("") );
			String result = FileUtils2.readFile(secondFile);
			assertEquals(expected, result);
			secondFile.delete();
		} catch (FileNotFoundException e) {
			fail(e.getMessage());
		} catch (IOException e) {
			fail(e.getMessage());
		}
		
		File inputFile = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		File secretFile = null;
		Properties secrets = new Properties();

		try {
			// This file is edited in place and then compared with its own earlier text, so the
			// check passes only if these secrets cause no change.
			String before = FileUtils2.readFile(inputFile);
			secretFile = new File(StringDecoder.decode(""), StringDecoder.decode(""));
			// The secrets loaded here are reused by every table-driven case below.
			secrets.load(new FileInputStream(secretFile));
			encryptor.replaceInHtmlAttributes(inputFile, secrets);
			assertEquals(before, FileUtils2.readFile(inputFile));
		} catch (FileNotFoundException e) {
			fail(e.getMessage());
		} catch (IOException e) {
			fail(e.getMessage());
		}
				
		// Each row names the input, the expected output and the scratch copy, in that order, all
		// in the same directory.
		String[][] entries = {
				{StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")},
				{StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")},
				{StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")},
				{"", StringDecoder.decode(""), StringDecoder.decode("")},
		};
		
		String[] elements;
		
		for(int index = 0; index < entries.length; index++){
			elements = entries[index];
			File input = new File(StringDecoder.decode(""), elements[0]);
			// This local shadows the expected field, so each row compares against its own file.
			File expected = new File(StringDecoder.decode(""), elements[1]);
			File copy = new File(StringDecoder.decode(""), elements[2]);
			// The copy is deleted first so that no copy left from an earlier run remains before
			// copyFile writes it.
			copy.delete();
			
			try {
				FileUtils2.copyFile(input , copy);
				encryptor.replaceInHtmlAttributes(copy, secrets);
				String result = FileUtils2.readFile(copy);
				assertEquals(FileUtils2.readFile(expected), result);
			} catch (IOException e) {
				fail(e.getMessage());
			}

		}
		
		
	}
	
}
