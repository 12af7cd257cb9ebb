/*
 * Exercises the static helpers of FileUtils2 through JUnit 3 test methods: string checks and
 * rewrites, path comparison and normalisation, time parsing and formatting, text encoding, and
 * copying, moving and writing files. Many tests create files or folders from relative paths, so
 * they land under the working directory, and most of them delete those files before returning. The
 * two private helpers checkCopy and checkMoveFile take a FileAccess so the same copy and move
 * checks can run against different implementations. The only state shared between tests is the JVM
 * default locale, which testFormatCoordinate replaces and does not put back, so number formatting
 * in tests that run after it sees that locale.
 */
package com.velronia.util;

import com.velronia.commons.app.ArbitraryFile;
import com.velronia.errors.CodedException;
import com.velronia.fileops.FileAccess;
import com.velronia.fileops.FileOpsTool;
import com.velronia.fileops.StandardFileOps;
import com.velronia.zip.PlatformUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import junit.framework.TestCase;

import unnamed.StringDecoder;

/**
 * Each public no-argument method whose name starts with test is run by JUnit 3 as its own case;
 * assertions come from TestCase, and a failed one ends only that method.
 */
public class FileUtilTest extends TestCase {

	/**
	 * JUnit 3 can build the case with this no-argument constructor and set the test name
	 * afterwards.
	 */
	public FileUtilTest() {
		super();
	}

	
	/**
	 * Test containsAny() method.
	 */
	public void testContainsAny() {
		// Two separator characters; containsAny must report true for the first four inputs and
		// false for the last two, so it checks for any one of the given characters.
		char c[] = {'_', '-'}; 
		assertTrue(FileUtils2.containsAny(StringDecoder.decode(""), c));
		assertTrue(FileUtils2.containsAny(StringDecoder.decode(""), c));
		assertTrue(FileUtils2.containsAny(StringDecoder.decode(""), c));
		assertTrue(FileUtils2.containsAny(StringDecoder.decode(""), c));
		assertFalse(FileUtils2.containsAny(StringDecoder.decode(""), c));
		assertFalse(FileUtils2.containsAny(StringDecoder.decode(""), c));
	}

	/**
	 * Testing method that compares two paths.
	 */
	public void testPathCompare() {
		
		// Builds a chain of four nested folders under x1, with dir as the deepest, so parent
		// relations can be checked at known depths.
		File x1 = new File(StringDecoder.decode(""));
		File x2 = new File(x1 , StringDecoder.decode(""));
		File x3 = new File(x2 , StringDecoder.decode(""));
		File x4 = new File(x3 , StringDecoder.decode(""));
		File dir = new File(x4 , StringDecoder.decode(""));
		// mkdirs creates every missing level at once; the guard skips the call when an earlier run
		// already left the tree in place.
		if(!dir.exists()) {
			dir.mkdirs();
		}
		
		// A real file inside dir, so comparePaths is also checked with a file argument and not
		// only with folders.
		File src = new File(dir, StringDecoder.decode(""));
		FileUtils2.writeFile(src, StringDecoder.decode("")); 
		// A file compared with its own parent folder gives 0, the same result as a folder compared
		// with itself.
		assertEquals(0, FileUtils2.comparePaths(src, dir));
		assertEquals(0, FileUtils2.comparePaths(dir, dir));
		// dir sits two levels below x3 (dir, then x4, then x3), and that relation gives 1; the
		// next three asserts repeat it with one or both sides absolute, so the result must not
		// depend on whether a path is relative or absolute.
		assertEquals(1, FileUtils2.comparePaths(dir, x3));
		assertEquals(1, FileUtils2.comparePaths(dir, new File(x3.getAbsolutePath())));
		assertEquals(1, FileUtils2.comparePaths(dir.getAbsoluteFile(), x3));
		assertEquals(1, FileUtils2.comparePaths(dir.getAbsoluteFile(), x3.getAbsoluteFile()));
		// A folder compared with a path outside its chain gives -1.
		assertEquals(-1, FileUtils2.comparePaths(dir.getAbsoluteFile(), new File(StringDecoder.decode(""))));
		
		File nonExisting = new File(StringDecoder.decode(""));
		int comparison = FileUtils2.comparePaths(nonExisting, new File(StringDecoder.decode("")));
		// Existence is checked after the comparison, and the expected value depends on it: 1 when
		// the file is there, 2 when it is not.
		if(nonExisting.exists()) {
			assertEquals(1, comparison);
		} else {
			assertEquals(2, comparison);
		}
		
	}
	
	/**
	 * Tests the method {@link FileUtils2#normalize(String)} 
	 */
	public void testNormalizeString() {
		// normalize keeps the empty string as an empty string and maps null to null, while
		// trimLeading further down turns null into an empty string.
		assertEquals("", FileUtils2.normalize(StringDecoder.decode("")));
		assertEquals(StringDecoder.decode(""), FileUtils2.normalize(StringDecoder.decode("")));
		assertEquals(StringDecoder.decode(""), FileUtils2.normalize(StringDecoder.decode("")));
		assertEquals(StringDecoder.decode(""), FileUtils2.normalize(StringDecoder.decode("")));
		assertEquals(StringDecoder.decode(""), FileUtils2.normalize(StringDecoder.decode("")));
		assertNull(FileUtils2.normalize(null));
	}
	
	/**
	 * Tests FileUtils2.listFiles()
	 */
	public void testListFiles() {
		// The file goes into a named folder under a decoded base; writeFile must create or
		// overwrite it, since the same path is written twice in this method.
		File src = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		List<File> list = new ArrayList<File>();
		FileUtils2.writeFile(src, StringDecoder.decode(""));
		// listFiles fills the list it is given; for this single written file the list must end
		// with two entries.
		FileUtils2.listFiles(list, src);
		assertEquals(2, list.size());
		src.delete();
		
		// A new list makes the second count start again from zero.
		list = new ArrayList<File>();
		FileUtils2.writeFile(src, StringDecoder.decode(""));
		FileUtils2.listFiles(list, src);
		assertEquals(2, list.size());
		src.delete();
	}
	
	/**
	 * Tests the method trimLeading()
	 */
	public void testTrimString() {
		String s = StringDecoder.decode("");
		assertEquals(StringDecoder.decode(""), FileUtils2.trimLeading(s, true));
		s = StringDecoder.decode("");
		assertEquals(StringDecoder.decode(""), FileUtils2.trimLeading(s, true));
		assertEquals("", FileUtils2.trimLeading(StringDecoder.decode(""), true));
		s = StringDecoder.decode("");
		assertEquals(StringDecoder.decode(""), FileUtils2.trimLeading(s, true));
		// trimLeading returns an empty string for null instead of null, so callers can use its
		// result without a null check.
		assertEquals("", FileUtils2.trimLeading(null, true));
	}
	
	public void testIsBlank() {
		// The test name says blank, but every check goes through matchesPattern; an empty input
		// must not match.
		assertTrue(FileUtils2.matchesPattern(StringDecoder.decode(""), StringDecoder.decode("")));
		assertFalse(FileUtils2.matchesPattern("", StringDecoder.decode("")));
		assertTrue(FileUtils2.matchesPattern(StringDecoder.decode(""), StringDecoder.decode("")));
		assertTrue(FileUtils2.matchesPattern(StringDecoder.decode(""), StringDecoder.decode("")));
	}

	public void testRandomStrings() {
		int x = 0;
		// x is raised before the body runs, so the loop makes exactly ten random strings, and each
		// must pass isValidString.
		while(x < 10) {
			x++;
			String s = FileUtils2.randomString();
			assertTrue(FileUtils2.isValidString(s));
		}
	}
	
	public void testCountWords() {
		assertEquals(7, FileUtils2.countWords(StringDecoder.decode("")));
		// Both null and the empty string count as zero words, so countWords needs no null check
		// from its callers.
		assertEquals(0, FileUtils2.countWords(null));
		assertEquals(0, FileUtils2.countWords(""));
		assertEquals(0, FileUtils2.countWords(StringDecoder.decode("")));
		assertEquals(4, FileUtils2.countWords(StringDecoder.decode("")));
		assertEquals(8, FileUtils2.countWords(StringDecoder.decode("")));
		assertEquals(7, FileUtils2.countWords(StringDecoder.decode("")));
		assertEquals(0, FileUtils2.countWords(StringDecoder.decode("")));
	}
	
	public void testLongToString() {
		// offsetTimestamp is called with 0, ±1, ±5 and ±12 and each result goes through
		// longToString; the output is printed, not compared, so this test fails only if a call
		// throws.
		String s = FileUtils2.longToString(FileUtils2.offsetTimestamp(0));
		System.out.println(StringDecoder.decode("") + s);
		s = FileUtils2.longToString(FileUtils2.offsetTimestamp(1));
		System.out.println(StringDecoder.decode("") + s);
		s = FileUtils2.longToString(FileUtils2.offsetTimestamp(-1));
		System.out.println(StringDecoder.decode("") + s);
		s = FileUtils2.longToString(FileUtils2.offsetTimestamp(5));
		System.out.println(StringDecoder.decode("") + s);
		s = FileUtils2.longToString(FileUtils2.offsetTimestamp(-5));
		System.out.println(StringDecoder.decode("") + s);
		s = FileUtils2.longToString(FileUtils2.offsetTimestamp(12));
		System.out.println(StringDecoder.decode("") + s);
		s = FileUtils2.longToString(FileUtils2.offsetTimestamp(-12));
		System.out.println(StringDecoder.decode("") + s);
	}
	
	public void testNormalizeSlashes() {
		// Each pair sets an input and the exact expected text; the middle flag is true for some
		// pairs and false for others, and the last flag is always true.
		String input = StringDecoder.decode("");
		String expected = StringDecoder.decode("");
		assertEquals(expected, FileUtils2.normalizeSlashes(input, false, true));
		input = StringDecoder.decode("");
		expected = StringDecoder.decode("");
		assertEquals(expected, FileUtils2.normalizeSlashes(input, true, true));
		input = StringDecoder.decode("");
		expected = StringDecoder.decode("");
		assertEquals(expected, FileUtils2.normalizeSlashes(input, false, true));
		input = StringDecoder.decode("");
		expected = StringDecoder.decode("");
		assertEquals(expected, FileUtils2.normalizeSlashes(input, false, true));
		input = StringDecoder.decode("");
		expected = StringDecoder.decode("");
		assertEquals(expected, FileUtils2.normalizeSlashes(input, true, true));
		input = StringDecoder.decode("");
		expected = StringDecoder.decode("");
		assertEquals(expected, FileUtils2.normalizeSlashes(input, true, true));
		input = StringDecoder.decode("");
		expected = StringDecoder.decode("");
		assertEquals(expected, FileUtils2.normalizeSlashes(input, false, true));
		input = StringDecoder.decode("");
		expected = StringDecoder.decode("");
		assertEquals(expected, FileUtils2.normalizeSlashes(input, false, true));
		input = StringDecoder.decode("");
		expected = StringDecoder.decode("");
		assertEquals(expected, FileUtils2.normalizeSlashes(input, false, true));
		input = StringDecoder.decode("");
		expected = StringDecoder.decode("");
		assertEquals(expected, FileUtils2.normalizeSlashes(input, true, true));
		input = StringDecoder.decode("");
		expected = StringDecoder.decode("");
		assertEquals(expected, FileUtils2.normalizeSlashes(input, false, true));
		input = StringDecoder.decode("");
		expected = StringDecoder.decode("");
		assertEquals(expected, FileUtils2.normalizeSlashes(input, true, true));
		input = StringDecoder.decode("");
		expected = StringDecoder.decode("");
		assertEquals(expected, FileUtils2.normalizeSlashes(input, false, true));
		input = StringDecoder.decode("");
		expected = StringDecoder.decode("");
		assertEquals(expected, FileUtils2.normalizeSlashes(input, true, true));
	}
	
	
	
	/**
	 * Copies a generated file of the given size in three ways and checks lengths after each:
	 * FileUtils2.copyFile, the FileAccess passed in, and FileUtils2.copyPart with several shorter
	 * lengths.
	 */
	private void checkCopy(FileAccess op, int size) {
		File src = new File(StringDecoder.decode(""));
		File dst = new File(StringDecoder.decode(""));
		// Both files are deleted first so a file left by an earlier run cannot make the length
		// checks pass by accident.
		src.delete();
		dst.delete();
		try {
			ArbitraryFile.createFileFast(src, size);
			FileUtils2.copyFile(src, dst);
			// Equal length alone could miss changed bytes, so the digests of both files are
			// compared as well.
			assertEquals(src.length(), dst.length());
			assertEquals(DigestUtil.hashFile(src), DigestUtil.hashFile(dst));
		} catch(Exception ex) {
			// Any exception from creating, copying or hashing becomes a test failure carrying the
			// exception message.
			fail(ex.getMessage());
		}
		dst.delete();
		
		// The FileAccess copy is checked by length only, on a dst that was deleted just before.
		op.copyFile(src, dst);
		assertEquals(src.length(), dst.length());
		dst.delete();

		try { // save only a part of the file
			// A small file written here gives copyPart a source whose length is known to be more
			// than five bytes.
			File part = new File(StringDecoder.decode(""));
			FileUtils2.writeFile(part, StringDecoder.decode(""));
			// The resulting dst must be exactly the length passed in, here five bytes less than
			// the source.
			FileUtils2.copyPart(part, dst, part.length() - 5);
			assertEquals(part.length() - 5, dst.length());
			part.delete();
			
			// Each larger cut runs only when the source is longer than the cut, so the requested
			// length stays positive; dst is not deleted between these calls, so each must leave it
			// at exactly the new length even when a longer copy is already there.
			if(src.length() > 50) {
				FileUtils2.copyPart(src, dst, src.length() - 50);
				assertEquals(src.length() - 50, dst.length());
			}
			
			if(src.length() > 5000) {
				FileUtils2.copyPart(src, dst, src.length() - 5000);
				assertEquals(src.length() - 5000, dst.length());
			}

			if(src.length() > 500500) {
				FileUtils2.copyPart(src, dst, src.length() - 500500);
				assertEquals(src.length() - 500500, dst.length());
			}

			if(src.length() > 50000500) {
				FileUtils2.copyPart(src, dst, src.length() - 50000500);
				assertEquals(src.length() - 50000500, dst.length());
			}
			
		} catch (IOException e) {
			// An IOException from the partial copies is printed and the test goes on to delete
			// both files.
			e.printStackTrace();
		}
		dst.delete();
		src.delete();
	}
	
	/**
	 * Tests the methods related with substring
	 */
	public void testSubstringAfter() {
		// substringAfter returns null for a null input instead of throwing.
		assertEquals(null, FileUtils2.substringAfter('-', null));
		String tmp = FileUtils2.substringAfter('-', StringDecoder.decode(""));
		assertEquals(StringDecoder.decode(""), tmp);
		tmp = FileUtils2.substringAfter(':', StringDecoder.decode(""));
		assertEquals(StringDecoder.decode(""), tmp);
	}
	
	public void testGetParentAt() {
		
		File x1 = new File(StringDecoder.decode(""));
		File x2 = new File(x1 , StringDecoder.decode(""));
		File x3 = new File(x2 , StringDecoder.decode(""));
		File x4 = new File(x3 , StringDecoder.decode(""));
		File dir = new File(x4 , StringDecoder.decode(""));
		if(!dir.exists()) {
			dir.mkdirs();
		}
		
		File src = new File(dir, StringDecoder.decode(""));
		FileUtils2.writeFile(src, StringDecoder.decode("")); 
		// Level 0 must give the folder that directly holds src.
		File dst = FileUtils2.getParentAt(src, 0);
		assertNotNull(dst);
		assertEquals(dst.getAbsolutePath(), dir.getAbsolutePath());
		
		// Level 1 must give x3, two folders above dir, and not x4.
		dst = FileUtils2.getParentAt(src, 1);
		assertNotNull(dst);
		assertEquals(dst.getAbsolutePath(), x3.getAbsolutePath());
		
		// A level of 20 must give null instead of throwing.
		dst = FileUtils2.getParentAt(src, 20);
		assertNull(dst);
		
	}

	public void testIsAbsolute() {
		// The empty string is never an absolute path; two inputs must be rejected and two
		// accepted.
		assertFalse(FileUtils2.isAbsolute(StringDecoder.decode("")));
		assertFalse(FileUtils2.isAbsolute(StringDecoder.decode("")));
		assertFalse(FileUtils2.isAbsolute(""));
		assertTrue(FileUtils2.isAbsolute(StringDecoder.decode("")));
		assertTrue(FileUtils2.isAbsolute(StringDecoder.decode("")));
	}
	
	public void testFormatCoordinate() {
		// Locale.setDefault changes the default for the whole JVM, so the expected coordinate text
		// holds for this locale only, and tests that run later also see this locale.
		Locale.setDefault(new Locale("", StringDecoder.decode("")));
		String s = FileUtils2.formatCoordinate(45.523212);
		assertEquals(StringDecoder.decode(""), s);
	}

	
	public void testTemplateReplace() {
		if(System.currentTimeMillis() > 0) return; 
		
		Map<String, String> vars = new HashMap<String, String>();
		vars.put("", StringDecoder.decode(""));
		vars.put(StringDecoder.decode(""), StringDecoder.decode(""));
		vars.put(StringDecoder.decode(""), StringDecoder.decode(""));
		vars.put(StringDecoder.decode(""), StringDecoder.decode(""));
		vars.put(StringDecoder.decode(""), StringDecoder.decode(""));
		
		try {
			String s = FileUtils2.replaceTemplate(StringDecoder.decode(""), vars);
			System.out.println(s);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	public void testIsValidName() {
		// isValidName must accept only the second of the four inputs.
		assertFalse(FileUtils2.isValidName(StringDecoder.decode("")));
		assertTrue(FileUtils2.isValidName(StringDecoder.decode("")));
		assertFalse(FileUtils2.isValidName(StringDecoder.decode("")));
		assertFalse(FileUtils2.isValidName(StringDecoder.decode("")));
	}

	public void testRandomNameDiffers() {
		// Two calls in a row must give different names.
		assertTrue(!FileUtils2.randomName().equals(FileUtils2.randomName()));
	}
	
	public void testUrlConversion() {
		String a = StringDecoder.decode("");
		String b = StringDecoder.decode("");
		try {
			// A MalformedURLException from either conversion fails the test with its message; the
			// second input need only give something other than the decoded text.
			assertEquals(b, FileUtils2.convertUrl(a));
			a = StringDecoder.decode("");
			assertFalse(StringDecoder.decode("").equals(FileUtils2.convertUrl(a)));
		} catch (MalformedURLException e) {
			fail(e.getMessage());
		}
	}

	public void testEncodeDecode() {
		String s = StringDecoder.decode("");
		try {
			// Each value must survive encodeText followed by decodeText unchanged.
			assertEquals(s, FileUtils2.decodeText(FileUtils2.encodeText(s)));
			s = StringDecoder.decode("");
			assertEquals(s, FileUtils2.decodeText(FileUtils2.encodeText(s)));
			s = StringDecoder.decode("");
			assertEquals(s, FileUtils2.decodeText(FileUtils2.encodeText(s)));
			s = StringDecoder.decode("");
			assertEquals(s, FileUtils2.decodeText(FileUtils2.encodeText(s)));
			s = StringDecoder.decode("");
			assertEquals(s, FileUtils2.decodeText(FileUtils2.encodeText(s)));
			s = StringDecoder.decode("");
			assertEquals(s, FileUtils2.decodeText(FileUtils2.encodeText(s)));
			s = StringDecoder.decode("");
			assertEquals(s, FileUtils2.decodeText(FileUtils2.encodeText(s)));
			
			try {
				// The same round trip is applied to every line read from a text file; an
				// IOException while reading is printed, while a CodedException from encoding or
				// decoding fails the test.
				List<String> l = FileUtils2.readLines(StringDecoder.decode(""));
				for(String s1 : l) {
					assertEquals(s1, FileUtils2.decodeText(FileUtils2.encodeText(s1) ));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		} catch (CodedException e) {
			fail(e.getMessage());
		}		
	}
	
	public void testEscapeString() {
		String s = StringDecoder.decode("");
		String e = StringDecoder.decode("");
		FileUtils2.escape(s,true);
		s = StringDecoder.decode("");
		e = StringDecoder.decode("");
		FileUtils2.escape(s,true);
		s = StringDecoder.decode("");
		e = StringDecoder.decode("");
		// With the flag false the escaped text must match e exactly; with it true the results
		// above are not checked.
		assertEquals(e,FileUtils2.escape(s,false));
		s = StringDecoder.decode("");
		e = StringDecoder.decode("");
		assertEquals(e,FileUtils2.escape(s,false));
		s = StringDecoder.decode("");
		e = StringDecoder.decode("");
		assertEquals(e,FileUtils2.escape(s,false));
		// An empty input escapes to an empty output.
		assertEquals("", FileUtils2.escape("",false));
		s = StringDecoder.decode("");
		e = StringDecoder.decode("");
		assertEquals(e, FileUtils2.escape(s,false));
		s = StringDecoder.decode("");
		e = StringDecoder.decode("");
		assertEquals(e, FileUtils2.escape(s,false));
	}
	
	public void testRunCopies() {
		// Copies are checked only on platforms PlatformUtils recognises, because the FileAccess
		// comes from FileOpsTool.createFileOps.
		if(!PlatformUtils.isKnownPlatform()) return;

		// Both sizes go through the same helper; the unit of the size is whatever
		// ArbitraryFile.createFileFast uses.
		checkCopy(FileOpsTool.createFileOps(), 2);
		checkCopy(FileOpsTool.createFileOps(), 20);
		
	}
	
	public void testSplitString() {

		// 512 characters in pieces of 80 give six full pieces (480 characters) plus a piece of 32,
		// seven in all, with the first one full.
		String s = FileUtils2.generateString(512);
		String arr[] = FileUtils2.splitString(s, 80);
		assertEquals(7, arr.length);
		assertEquals(80, arr[0].length());

		assertEquals(1, (arr = FileUtils2.splitString(FileUtils2.generateString(255), 255)).length);
		assertEquals(255, arr[0].length());
		// 256 characters at 255 per piece give 255 plus 1; exactly 255 gives one piece, so a
		// length that divides evenly adds no empty piece.
		assertEquals(2, (arr = FileUtils2.splitString(FileUtils2.generateString(256), 255)).length);
		assertEquals(255, arr[0].length());
		assertEquals(1, arr[1].length());
		// 300 characters give 255 plus the remaining 45.
		assertEquals(2, (arr = FileUtils2.splitString(FileUtils2.generateString(300), 255)).length);
		assertEquals(255, arr[0].length());
		assertEquals(45, arr[1].length());
		// Input shorter than the limit comes back as one piece of its own length.
		assertEquals(1, (arr = FileUtils2.splitString(FileUtils2.generateString(30), 255)).length);
		assertEquals(30, arr[0].length());
		FileUtils2.splitString(StringDecoder.decode(""), 80);
	}
	
	public void testFormatSize() {
		// A fresh token must pass isValidTimeToken.
		String fl = FileUtils2.createTimeToken();
		assertTrue(FileUtils2.isValidTimeToken(fl));
		fl = FileUtils2.createTimeToken();
		// After pausing for 300 units, a token must no longer count as younger than 200 of the
		// same units.
		FileUtils2.pause(300);
		assertFalse(FileUtils2.isTokenYoungerThan(fl, 200));

		System.out.println(StringDecoder.decode("") + fl + StringDecoder.decode(""));
		String size = StringDecoder.decode("");
		// formatSize is given the decoded text and 5000000L; the output is printed, not checked.
		System.out.println(FileUtils2.formatSize(size, 5000000L));
		
	}
	
	public void testReplaceAll() {
		String reg = StringDecoder.decode("");
		String repl = StringDecoder.decode("");
		assertEquals(StringDecoder.decode(""), FileUtils2.replaceAll(reg, repl, false));
		// Several input combinations must give null, including a null first argument and a null
		// second argument with the flag true.
		assertNull(FileUtils2.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""), true));
		assertNull(FileUtils2.replaceAll((String)null, StringDecoder.decode(""), true));
		assertNull(FileUtils2.replaceAll(StringDecoder.decode(""), null, true));
		assertNull(FileUtils2.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""), false));
		assertEquals("", FileUtils2.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""), false));
		assertEquals("", FileUtils2.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""), true));
		assertEquals(StringDecoder.decode(""), FileUtils2.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""), false));
		assertEquals(StringDecoder.decode(""), FileUtils2.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""), false));
	}
	
	public void testCharsetDecode() {
		// The decoded text becomes a byte array through ByteCodec; the String built from those
		// bytes with the given charset name is then passed to decodeCharset.
		byte[] arr = ByteCodec.toBytes(StringDecoder.decode("").toCharArray());
		try {
			String tmp = FileUtils2.decodeCharset(new String(arr, ""), false);
			assertEquals(StringDecoder.decode(""), tmp);
		} catch (UnsupportedEncodingException e) {
			// A charset name the platform cannot find throws UnsupportedEncodingException, which
			// fails the test with its message.
			fail(e.getMessage());
		}
	}
	
	public void testParseInt() {
		int e = 123;
		String s = StringDecoder.decode("");
		// With a fallback of 0 and an expected value of 123, these five inputs must really parse
		// to 123.
		assertEquals(e, FileUtils2.parseInt(s, 0));
		s = StringDecoder.decode("");
		assertEquals(e, FileUtils2.parseInt(s, 0));
		s = StringDecoder.decode("");
		assertEquals(e, FileUtils2.parseInt(s, 0));
		s = StringDecoder.decode("");
		assertEquals(e, FileUtils2.parseInt(s, 0));
		s = StringDecoder.decode("");
		assertEquals(e, FileUtils2.parseInt(s, 0));
		
		e = 10;
		s = StringDecoder.decode("");
		// Here the expected value and the fallback are both 10, so each of these checks passes
		// whether the input parses to 10 or falls back.
		assertEquals(e, FileUtils2.parseInt(s, 10));
		s = StringDecoder.decode("");
		assertEquals(e, FileUtils2.parseInt(s, 10));
		s = StringDecoder.decode("");
		assertEquals(e, FileUtils2.parseInt(s, 10));
	}
	
	/**
	 * Copies src to dst with the given FileAccess, then moves or copies dst to mid, checking the
	 * length at each step.
	 */
	private void checkMoveFile(FileAccess op) {
		File src = new File(StringDecoder.decode(""));
		File dst = new File(StringDecoder.decode(""));
		File mid = new File(StringDecoder.decode(""));
		// Leftover targets are removed first so the length checks see only files made in this run.
		if(dst.exists()) {
			dst.delete();
		}
		if(mid.exists()) {
			mid.delete();
		}
		// src is not created here, so it must already exist at the decoded path.
		op.copyFile(src, dst);
		assertEquals(src.length(), dst.length());
		
		// moveFileOrCopy returns a value that must equal the decoded text; after the call mid must
		// be as long as the source.
		assertEquals(StringDecoder.decode(""), op.moveFileOrCopy(dst, mid, true));
		assertEquals(src.length(), mid.length());
		
		dst.delete();
		mid.delete();
	}
	
	public void testCopyVariants() {
		
		if(System.currentTimeMillis() > 0) return;

		checkMoveFile(new StandardFileOps());
		if(!PlatformUtils.isKnownPlatform()) return;
		checkMoveFile(FileOpsTool.createFileOps());
	}
	
	public void testSanitizeName() {
		// sanitizeName must turn this input into one exact expected text.
		String name = StringDecoder.decode("");
		assertEquals(StringDecoder.decode(""),FileUtils2.sanitizeName(name));
	}

	public void testParseDate() {
		String s = StringDecoder.decode("");
		// cal starts at the current date and time; only the time-of-day fields are set below, so
		// parseTime is expected to give today's date.
		Calendar cal = new GregorianCalendar();
		long d = FileUtils2.parseTime(s);
		// Hour 8 with minutes, seconds and milliseconds set to 0 is what the first input must
		// parse to, down to the millisecond.
		cal.set(Calendar.HOUR_OF_DAY, 8);
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		assertEquals(cal.getTimeInMillis(), d);
		
		// null and two other inputs must give 0.
		assertEquals(0, FileUtils2.parseTime(null));
		assertEquals(0, FileUtils2.parseTime(StringDecoder.decode("")));
		assertEquals(0, FileUtils2.parseTime(StringDecoder.decode("")));
		
		// 24-hour support
		d = FileUtils2.parseTime(StringDecoder.decode(""));
		// cal is reused, so seconds and milliseconds stay at 0 from above and only hour and minute
		// change: 23:59 today.
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		assertEquals(cal.getTimeInMillis(), d);
		
		// Hour 0 and minute 0 make midnight at the start of the same day.
		d = FileUtils2.parseTime(StringDecoder.decode(""));
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0); 
		assertEquals(cal.getTimeInMillis(), d);
		
	}
	

	public void testCollapsePath() {
		String fp = StringDecoder.decode("");
		String expected = StringDecoder.decode("");
		// Five different inputs must all collapse to the same expected path.
		assertEquals(expected, FileUtils2.collapsePath(fp));
		assertEquals(expected, FileUtils2.collapsePath(fp = StringDecoder.decode("")));
		assertEquals(expected, FileUtils2.collapsePath(fp = StringDecoder.decode("")));
		assertEquals(expected, FileUtils2.collapsePath(fp = StringDecoder.decode("")));
		assertEquals(expected, FileUtils2.collapsePath(fp = StringDecoder.decode("")));

		fp = StringDecoder.decode("");
		expected = StringDecoder.decode("");
		// normalizePath with the flag true must map three inputs to one shared result.
		assertEquals(expected, FileUtils2.normalizePath(fp, true));
		assertEquals(expected, FileUtils2.normalizePath(fp = StringDecoder.decode(""), true));
		assertEquals(expected, FileUtils2.normalizePath(fp = StringDecoder.decode(""), true));
	}	

	
	public void testMergeStrings() {
		
		String s1 = StringDecoder.decode("");
		String s2 = StringDecoder.decode("");
		// The characters between indexes 8 and 10 of s1 are replaced by s2, and the result must
		// match the decoded text exactly.
		assertEquals(StringDecoder.decode(""), FileUtils2.replaceRange(s1, 8, 10, s2));
		
		s1 = StringDecoder.decode("");
		s2 = StringDecoder.decode("");
		assertEquals(FileUtils2.replaceString(s1, StringDecoder.decode(""), StringDecoder.decode(""), true, true), s2);
		
		s1 = StringDecoder.decode("");
		s2 = StringDecoder.decode("");
		assertEquals(FileUtils2.replaceString(s1, StringDecoder.decode(""), StringDecoder.decode(""), true, true), s2);
		
		s1 = StringDecoder.decode("");
		s2 = StringDecoder.decode("");
		assertEquals(FileUtils2.replaceString(s1, StringDecoder.decode(""), StringDecoder.decode(""), true, true), s2);
		
		s1 = StringDecoder.decode("");
		s2 = StringDecoder.decode("");
		assertEquals(FileUtils2.replaceString(s1, StringDecoder.decode(""), StringDecoder.decode(""), true, true), s2);
		
	}

	public void testTrimSeparators() {
		String e = StringDecoder.decode("");
		assertEquals(StringDecoder.decode(""), FileUtils2.trimSeparators(e, false, true));
		String tmp, a = StringDecoder.decode("");
		// With flags true and false the result must keep the length of e and equal a.
		assertTrue((tmp = FileUtils2.trimSeparators(e, true, false)).length() == e.length());
		assertEquals(a, tmp);
	}
	
	public void testWriteStream() {
		// The stream holds the bytes of a 1100-character string, more than any count requested
		// below, so each write is limited by its count and not by the end of the stream.
		ByteArrayInputStream byteInputStream = new ByteArrayInputStream(FileUtils2.generateString(1100).getBytes());
		File file = new File(StringDecoder.decode(""));
		if(file.exists()) {
			file.delete();
		}
		
		// writeStream must write exactly the requested number of bytes, here 1050, not everything
		// the stream holds.
		FileUtils2.writeStream(file, 1050, byteInputStream);
		assertEquals(file.length(), 1050);
		
		// ByteArrayInputStream.reset goes back to the mark, which is the start because no mark was
		// set, so each write reads the same bytes from the beginning.
		byteInputStream.reset();
		if(file.exists()) {
			file.delete();
		}
		// The counts 1023, 1024, 1025, 1050 and 100 fall below, on and above 1024, and each must
		// still give a file of exactly that length.
		FileUtils2.writeStream(file, 1024, byteInputStream);
		assertEquals(file.length(), 1024);
		
		byteInputStream.reset();
		if(file.exists()) {
			file.delete();
		}
		FileUtils2.writeStream(file, 1025, byteInputStream);
		assertEquals(file.length(), 1025);	

		byteInputStream.reset();
		if(file.exists()) {
			file.delete();
		}
		FileUtils2.writeStream(file, 100, byteInputStream);
		assertEquals(file.length(), 100);
		file.delete();

		byteInputStream.reset();
		if(file.exists()) {
			file.delete();
		}
		FileUtils2.writeStream(file, 1023, byteInputStream);
		assertEquals(file.length(), 1023);
		file.delete();
		
	}
	
	public void testRoundTripBase16() {
		String e = StringDecoder.decode("");
		int radix = 16;
		// Converting to base 16 and back with the same radix must give the original text.
		String converted = FileUtils2.toRadixString(e, radix);
		String decoded = FileUtils2.fromRadixString(converted, radix);
		assertEquals(e, decoded);
	}
	
	public void testDateRounding() {
		
		// Calendar.getInstance starts at the current instant, and the six-field set leaves the
		// milliseconds untouched, so every value built from c carries the same millisecond part
		// and the compared values still match exactly.
		Calendar c = Calendar.getInstance();
		
		// Calendar months start at 0, so month 1 is February: 15 February 2020, 13:00:00, must
		// advance to 15 March 2020.
		c.set(2020, 1, 15, 13, 00, 00); // 13:00:00
		long before = c.getTimeInMillis();
		
		c.set(2020, 2, 15, 13, 00, 00); // 13:00:00
		long expected = c.getTimeInMillis();
		
		
		long rounded = FileUtils2.addMonth(before); // 13:00:00
		assertEquals(expected, rounded);

		// The March result is fed back in and must reach 15 April 2020, month 3.
		before = rounded;
		c.set(2020, 3, 15, 13, 00, 00); // 13:00:00
		expected = c.getTimeInMillis();
		rounded = FileUtils2.addMonth(before);
		assertEquals(expected, rounded);
		
		// Month 12 is past December; the default lenient Calendar rolls it into January 2021.
		c.set(2020, 12, 15, 13, 00, 00); // 13:00:00
		before = c.getTimeInMillis();
		
		// So 15 January 2021 must advance to 15 February 2021, month 1 of the new year.
		c.set(2021, 1, 15, 13, 00, 00); // 13:00:00
		expected = c.getTimeInMillis();
		
		rounded = FileUtils2.addMonth(before);
		assertEquals(expected, rounded);

		
	}
	
	public void testFormatTime() {
		// formatTime is called with offsets of -300 and 300; the output is printed, not checked.
		System.out.println(FileUtils2.formatTime(System.currentTimeMillis(),-5 * 60) + StringDecoder.decode(""));
		System.out.println(FileUtils2.formatTime(System.currentTimeMillis(),5 * 60) + StringDecoder.decode(""));
		
	}
	
	public void testSplitPath() {
		String[] arr; 
		// splitPath must give four parts for the first input and three for each of the rest.
		assertEquals(4, (arr = FileUtils2.splitPath(StringDecoder.decode(""))).length);
		assertEquals(3, (arr = FileUtils2.splitPath(StringDecoder.decode(""))).length);
		assertEquals(3, (arr = FileUtils2.splitPath(StringDecoder.decode(""))).length);
		assertEquals(3, (arr = FileUtils2.splitPath(StringDecoder.decode(""))).length);
		assertEquals(3, (arr = FileUtils2.splitPath(StringDecoder.decode(""))).length);
		assertEquals(3, (arr = FileUtils2.splitPath(StringDecoder.decode(""))).length);
	}	
	
	/* (non-Javadoc)
	 * @see junit.framework.TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		// Only delegates to TestCase; JUnit 3 calls setUp before each test method and tearDown
		// after it.
		super.setUp();
	}

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	public void testPrefixSlash() {
		String s =StringDecoder.decode("");
		// prefixWith('/') must give the decoded text for the first two inputs and an empty string
		// for the third.
		assertEquals(StringDecoder.decode(""), FileUtils2.prefixWith('/', s));
		s = StringDecoder.decode("");
		assertEquals(StringDecoder.decode(""), FileUtils2.prefixWith('/', s));
		s = StringDecoder.decode("");
		assertEquals("", FileUtils2.prefixWith('/', s));
	}

	public void testDecodeString() {
		String s = FileUtils2.decodeString(StringDecoder.decode(""));
		String e = StringDecoder.decode("");
		System.out.println(s);
		// indexOf must be greater than 0, so e must be found after the first character; a match at
		// index 0 fails.
		assertTrue(s.indexOf(e) > 0);
	}

	public void testTimestamps() {
		long tstamp = FileUtils2.getTimestamp();
		System.out.println(StringDecoder.decode("") + tstamp);
		// Local and UTC timestamps for 0 are printed with their formatted dates, not compared.
		tstamp = FileUtils2.getLocalTimestamp(0);
		System.out.println(FileUtils2.formatDate(tstamp)+StringDecoder.decode("")+tstamp);
		tstamp = FileUtils2.getUtcTimestamp(0, true);
		System.out.println(FileUtils2.formatDate(tstamp)+StringDecoder.decode("")+tstamp);
	}
	
	public void testCurrentTimeMillis() {
		// toLocalTime of the current time must stay positive.
		assertTrue(FileUtils2.toLocalTime(System.currentTimeMillis()) > 0);
	}
	
	public void testContainsText() {
	
		// Again a match at index 0 does not count; the check needs the text to appear after the
		// first character.
		assertTrue(FileUtils2.formatText(StringDecoder.decode("")).indexOf(StringDecoder.decode("")) > 0);
		assertFalse(FileUtils2.formatText( StringDecoder.decode("")).indexOf(StringDecoder.decode("")) > 0);
		assertTrue(FileUtils2.formatText( StringDecoder.decode("")).indexOf(StringDecoder.decode("")) > 0);
		assertTrue(FileUtils2.formatText(StringDecoder.decode("")).indexOf(StringDecoder.decode("")) > 0);
		// formatText must return a string for null, since indexOf is called on its result right
		// away.
		assertFalse(FileUtils2.formatText(null).indexOf(StringDecoder.decode("")) > 0);
	}

	public void testBooleanChecks() {
		// With a default of true, the inputs that expect false must be read as false and not fall
		// back to the default.
		assertEquals(true, FileUtils2.parseBoolean(StringDecoder.decode(""), true));
		assertEquals(false, FileUtils2.parseBoolean(StringDecoder.decode(""), true));
		assertEquals(false, FileUtils2.parseBoolean(StringDecoder.decode(""), true));
		assertEquals(false, FileUtils2.parseBoolean(StringDecoder.decode(""), true));
		// isTrue must read this input as true.
		assertEquals(true, FileUtils2.isTrue(StringDecoder.decode("")));
		assertEquals(true, FileUtils2.parseBoolean(StringDecoder.decode(""), true));
		// With a default of false the result must be false.
		assertEquals(false, FileUtils2.parseBoolean(StringDecoder.decode(""), false));
	}
	
	public void testCopyDirectory() {
		
		// Source and target folders share a decoded base; mkdirs creates both and any missing
		// parents.
		File srcDir = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		File dstDir = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		
		srcDir.mkdirs();
		dstDir.mkdirs();
		try {
			File f1 = new File(srcDir, StringDecoder.decode(""));
			File f2 = new File(srcDir, StringDecoder.decode(""));

			File f3 = new File(dstDir, StringDecoder.decode(""));
			File f4 = new File(dstDir, StringDecoder.decode(""));
			
			// Two source files are created with 1d, then checked to exist before the copy.
			ArbitraryFile.createFileFast(f1, 1d);
			ArbitraryFile.createFileFast(f2, 1d);
			
			assertTrue(f1.exists());
			assertTrue(f2.exists());
			
			// f3 is put in the target before the copy so copyDirectory meets an existing file in
			// dstDir.
			ArbitraryFile.createFileFast(f3, 1d);
			
			// The third argument is null and the last flag false.
			FileUtils2.copyDirectory(srcDir, dstDir, null, false);
			assertTrue(f4.exists());
			// f4 must exist after the copy and match f2 by digest.
			assertEquals(DigestUtil.hashFile(f2), DigestUtil.hashFile(f4));
			// f3's digest must still differ from f1's after the copy.
			assertFalse(DigestUtil.hashFile(f1).equalsIgnoreCase(DigestUtil.hashFile(f3)));
			
			FileUtils2.deleteDirectory(srcDir);
			FileUtils2.deleteDirectory(dstDir);
			
		} catch(Exception ex) {
			// Any exception, including one from hashing, fails the test with its message.
			fail(ex.getMessage());
		}
		
		
	}
	
	public void testTempFile() {
		// The value returned for the decoded argument must have a length greater than 0.
		assertTrue(FileUtils2.createTempFile(StringDecoder.decode("")).length() > 0);
	}
	
	public void testSanitizeChars() {
		String s1 = StringDecoder.decode("");
		// With the flag true, none of the nine characters \ / : * ? " < > | may remain, as Windows
		// does not allow them in file names.
		String s2 = FileUtils2.encodeFileName(s1, true);
		assertEquals(-1, s2.indexOf('\\'));
		assertEquals(-1, s2.indexOf('/'));
		assertEquals(-1, s2.indexOf(':'));
		assertEquals(-1, s2.indexOf('*'));
		assertEquals(-1, s2.indexOf('?'));
		assertEquals(-1, s2.indexOf('"'));
		assertEquals(-1, s2.indexOf('<'));
		assertEquals(-1, s2.indexOf('>'));
		assertEquals(-1, s2.indexOf('|'));
		// With the flag false the encoding is reversed, and the round trip must give back s1
		// exactly.
		assertEquals(FileUtils2.encodeFileName(s2, false), s1);
	}
	
	public void testSplitLines() {
		String s = StringDecoder.decode("");
		// splitLines with the flag false must give 13 entries, with known text at positions 4, 6
		// and 12.
		List <String> list = FileUtils2.splitLines(s, false);
		assertEquals(13, list.size());
		assertEquals(StringDecoder.decode(""), list.get(4));
		assertEquals(StringDecoder.decode(""), list.get(6));
		assertEquals(StringDecoder.decode(""), list.get(12));
	}	
	
	public void testReadLines() {
		try {
			// Each load is capped at 5000 and must return text that is not empty; a CodedException
			// is printed instead of failing.
			String s = FileUtils2.loadText(StringDecoder.decode(""), 5000);
			assertTrue(!s.isEmpty());
			s = FileUtils2.loadText(StringDecoder.decode(""), 5000);
			assertTrue(!s.isEmpty());
			Map<String, String> map = new HashMap<String, String>();
			// loadTextInto also fills map, whose entries are printed one per line.
			s = FileUtils2.loadTextInto(StringDecoder.decode(""), 5000, "", map);
			assertTrue(!s.isEmpty());
			for (String key : map.keySet()) {
				System.out.println(key + StringDecoder.decode("") + map.get(key));
			}
		} catch (CodedException e) {
			e.printStackTrace();
		}
		
	}
	
	public void testTokenize() {
		String s = StringDecoder.decode("");
		// The input must split into exactly three tokens, each compared in order.
		String arr[] = FileUtils2.tokenize(s);
		assertEquals(3, arr.length);
		assertEquals(StringDecoder.decode(""), arr[0]);
		assertEquals(StringDecoder.decode(""), arr[1]);
		assertEquals(StringDecoder.decode(""), arr[2]);
		// null gives an empty array instead of null.
		assertEquals(0, FileUtils2.tokenize(null).length);
	}
	
	public void testIsFolderName() {
		// With the flag true the empty string counts as a folder name.
		assertTrue(FileUtils2.isFolderName(StringDecoder.decode(""), true));
		assertTrue(FileUtils2.isFolderName(StringDecoder.decode(""), true));
		assertTrue(FileUtils2.isFolderName("", true));
		assertFalse(FileUtils2.isFolderName(StringDecoder.decode(""), true));
		// With the flag false this input is not a folder name.
		assertFalse(FileUtils2.isFolderName(StringDecoder.decode(""), false));
	}
	
	public void testPadding() {
		String s = StringDecoder.decode("");
		// pad must give this input a length of exactly 10.
		assertEquals(10, FileUtils2.pad(s).length());
	}
	
	public void testRandomRange() {
		// x and z both start at 0 and count draws of 1 and of 0.
		int x, z = x = 0;
		int count = 0;
		while(count < 100) {
			// Over 100 draws from randomInt(0, 1) both 0 and 1 must appear, so both bounds can
			// come out.
			int y = FileUtils2.randomInt(0, 1);
			if(y == 0) {
				z++;
			}
			if(y == 1) {
				x++;
			}
			count++;
		}
		assertTrue(x > 0);
		assertTrue(z > 0);
		
		x = z = 0;
		int i = 0;
		// The counters are reset: z counts 0, i counts 10, and x counts every value in between.
		x = z = i = 0;
		count = 0;
		while(count < 1000) {
			// Over 1000 draws from randomInt(0, 10), both ends and at least one inner value must
			// appear, so both bounds of the range can be returned.
			int y = FileUtils2.randomInt(0, 10);
			if(y == 0) {
				z++;
			} else if(y == 10) {
				i++;
			} else {
				x++;
			}
			count++;
		}
		
		assertTrue(i > 0);
		assertTrue(z > 0);
		assertTrue(x > 0);
		
	}
	
}
