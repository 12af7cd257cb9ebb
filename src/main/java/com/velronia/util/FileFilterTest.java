/*
 * Tests the FileNameFilter objects that PathParser builds from patterns under numeric modes,
 * asking whether names are accepted relative to a given directory. Three subdirectories are
 * created first, so patterns can be checked against real directories. They are deleted before a
 * group of nested directories is made for the later cases.
 */
package com.velronia.util;

import java.io.File;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class FileFilterTest extends TestCase{

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testFilterAcceptance(){
		File baseDir = new File(StringDecoder.decode(""));
		File firstDir = new File(baseDir, StringDecoder.decode(""));
		firstDir.mkdir();
		File secondDir = new File(baseDir, StringDecoder.decode(""));
		secondDir.mkdir();
		File thirdDir = new File(baseDir, StringDecoder.decode(""));
		thirdDir.mkdir();
		
		PathParser parser = new PathParser();
		// p and parser are the same object, so every pattern is parsed by one instance, and each
		// result must not depend on earlier calls.
		PathParser p = parser;
		FileNameFilter f = parser.parseWithMode(StringDecoder.decode(""), 3);
		// Each filter is asked about several names under the same directory, with the expected
		// answer asserted for each.
		assertFalse(   f.accept(baseDir, StringDecoder.decode("")));
		assertTrue(   f.accept(baseDir, StringDecoder.decode("")));
		assertTrue(    f.accept(baseDir, StringDecoder.decode("")));
		assertFalse(    f.accept(baseDir, StringDecoder.decode("")));

		f = parser.parseWithMode(StringDecoder.decode(""), 3);
		assertTrue(    f.accept(baseDir, StringDecoder.decode("")));
		assertFalse(    f.accept(baseDir, StringDecoder.decode("")));
		assertFalse(    f.accept(baseDir, StringDecoder.decode("")));
		assertTrue(    f.accept(baseDir, StringDecoder.decode("")));
		
		f = parser.parseWithMode(StringDecoder.decode(""), 3);
		assertTrue(     f.accept(baseDir, StringDecoder.decode("")));
		assertTrue(! f.accept(baseDir, StringDecoder.decode("")));
		assertTrue(     f.accept(baseDir, StringDecoder.decode("")));
		assertTrue(! f.accept(baseDir, StringDecoder.decode("")));
		assertTrue(! f.accept(baseDir, StringDecoder.decode("")));
		assertTrue(! f.accept(baseDir, StringDecoder.decode("")));
		assertTrue(     f.accept(baseDir, StringDecoder.decode("")));
		assertTrue(     f.accept(baseDir, StringDecoder.decode("")));
		// The parent changes to secondDir, so acceptance is also checked against a real
		// subdirectory.
		assertTrue(     f.accept(secondDir, StringDecoder.decode("")));
		
		// From here the same parser is used with mode 2 as well as mode 3.
		f = p.parseWithMode(StringDecoder.decode(""), 2);
		assertTrue(! f.accept(baseDir, StringDecoder.decode("")));
		assertTrue(     f.accept(baseDir, StringDecoder.decode("")));
		assertTrue(! f.accept(baseDir, StringDecoder.decode("")));
		assertTrue(! f.accept(baseDir, StringDecoder.decode("")));
		assertTrue(     f.accept(baseDir, StringDecoder.decode("")));
		assertTrue(     f.accept(firstDir, ""));			
		
		f = p.parseWithMode(StringDecoder.decode(""), 3);
		assertTrue(     f.accept(baseDir, StringDecoder.decode("")));
		assertTrue(! f.accept(baseDir, StringDecoder.decode("")));
		assertTrue(! f.accept(baseDir, StringDecoder.decode("")));
		// A filter parsed with mode 2 and used in one expression, next to the mode 3 filter above.
		assertFalse(p.parseWithMode(StringDecoder.decode(""), 2).accept(baseDir, StringDecoder.decode("")));
		
		// The three subdirectories are removed before the nested-directory cases that follow.
		FileUtils.deleteDirectory(firstDir);
		FileUtils.deleteDirectory(secondDir);
		FileUtils.deleteDirectory(thirdDir);
		
		
		File rootDir = new File(StringDecoder.decode(""));
		// mkdirs creates any missing parents, unlike the single-level mkdir calls above.
		new File(StringDecoder.decode("")).mkdirs();
		new File(StringDecoder.decode("")).mkdirs();
		new File(StringDecoder.decode("")).mkdirs();
		
		
		f = p.parseWithMode(StringDecoder.decode(""), 2);
		assertFalse(f.accept(rootDir, StringDecoder.decode("")));
		assertFalse(f.accept(rootDir, StringDecoder.decode("")));		
		assertTrue(f.accept(rootDir, StringDecoder.decode("")));
		
		// parse without a mode is checked alongside the parseWithMode results.
		f = p.parse(StringDecoder.decode(""));
		assertFalse(f.accept(rootDir, StringDecoder.decode("")));
		assertTrue(f.accept(rootDir, StringDecoder.decode("")));
		assertTrue(f.accept(rootDir, StringDecoder.decode("")));
		
		// Mode 1 is checked against the same root directory.
		f = p.parseWithMode(StringDecoder.decode(""), 1);
		assertFalse(f.accept(rootDir, StringDecoder.decode("")));
		assertTrue(f.accept(rootDir, StringDecoder.decode("")));
		
	}
}
