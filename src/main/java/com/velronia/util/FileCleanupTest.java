/*
 * JUnit test that subclasses FileRotator anonymously, supplying its own base directory and a
 * filter that accepts names by suffix. It writes one file into that directory, then checks that
 * rotating succeeds and leaves the file in place.
 */
package com.velronia.util;

import java.io.File;
import java.io.FilenameFilter;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class FileCleanupTest extends TestCase {

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
		
	}

	public void testDeleteFiles() {
		// create a rotator
		FileRotator cleanup = new FileRotator() {

			@Override
			protected FilenameFilter getFileFilter() {
				return new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						// Accepts a name when it ends with either decoded suffix; every other name
						// is rejected.
						if (name.endsWith(StringDecoder.decode("")))
							return true;
						if (name.endsWith(StringDecoder.decode(""))) {
							return true;
						}
						return false;
					}
				};
			} 
			
			@Override
			protected File getBaseDir() {
				return new File(StringDecoder.decode(""));
			}

		};
		
		// create a file in the base directory
		java.io.File f1 = new File(cleanup.getBaseDir(), StringDecoder.decode(""));
		FileUtils2.writeText(f1, StringDecoder.decode(""));
		
		// rotate, then check that the file still exists

		assertTrue(cleanup.rotateFiles(StringDecoder.decode(""), true));
		// The file must still exist after rotation, so a true result from rotateFiles alone is not
		// enough.
		assertTrue(f1.exists());
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

}
