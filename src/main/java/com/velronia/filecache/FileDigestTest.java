/*
 * JUnit tests for FileHeaderStore. checkRoundTrip writes a file's header text and contents into a
 * store file, deletes the original, restores it with readMetadata, and checks that the file comes
 * back with its modification time. testAllCases runs that round trip on several file pairs,
 * switching between compressed and uncompressed modes on the same store path. testDigestOfMap
 * checks only that buildHeaderText returns non-empty text when given a property map.
 */
package com.velronia.filecache;

import com.velronia.errors.CodedException;
import com.velronia.fileops.FileOpsTool;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class FileDigestTest extends TestCase {

	public FileDigestTest() {
	}

	/**
	 * copy is the source used to recreate original when it is missing, so the same pair can be
	 * passed to repeated calls.
	 */
	private void checkRoundTrip( File original, File copy, File storefile, boolean compress ){
		
		if( ! original.exists() ){
			// Make a copy
			FileOpsTool.createFileOps().copyFile(copy, original);
		}
		
		// Fixed timestamp to check that the modification time is restored
		long testNow = new GregorianCalendar(2021, 1, 1, 12, 15).getTimeInMillis();
		
		// The time is set after any copy, so the restored value can be compared exactly against
		// testNow.
		original.setLastModified( testNow );
		
		// A leftover store is removed so that the length check below measures only this write.
		if( storefile.exists() ){
			storefile.delete();
		}

		
		FileHeaderStore store =new FileHeaderStore();
		String ostring = "";
		try {
			// The header text is built separately only so that its length is known for the
			// uncompressed size check.
			ostring = store.buildHeaderText(original, null, compress);
			store.writeEntry(original, null, storefile, compress);
		} catch (CodedException e) {
			fail( e.getMessage() );
		}
		
		// Make sure the store exists
		assertTrue( storefile.exists() );

		// Uncompressed, the store holds the header string followed by the raw file bytes, so a
		// 40-character header and a 1000-byte file give 1040. Compressed sizes cannot be
		// predicted, so the check is skipped.
		if( ! compress ){
			assertEquals(ostring.length() + original.length(), storefile.length());
		}
		
		// Deleting the original makes the next assertion prove that readMetadata recreates the
		// file from the store.
		original.delete();
		
		// Copy the header properties back to the file
		try {
			// readMetadata receives only the store file, so the assertions below depend on it
			// finding the target path in the store.
			store.readMetadata(storefile);
		} catch (CodedException e) {
			fail( e.getMessage() );
		}
		
		// Check to make sure that original exist after read 
		assertTrue( original.exists() );
		
		// Check to make sure the lastModified was set correctly
		assertEquals(testNow, original.lastModified() );
		
		// Removing the store lets the next call on the same paths start from a fresh write.
		storefile.delete();
	
	}
	
	
	public void testDigestOfMap(){
		
		File base = new File(StringDecoder.decode(""));

		File DUMMY_SRC_FILE ;
		DUMMY_SRC_FILE = new File(base, StringDecoder.decode(""));
		
		Map<String,String> map = new HashMap<String,String>();
		
		String any = StringDecoder.decode("");
		
		map.put(StringDecoder.decode(""), any);
		map.put(StringDecoder.decode(""), ""+any.length());
		
		FileHeaderStore store = new FileHeaderStore();
		// The second map entry holds the first value's length as text.
		String out = store.buildHeaderText(DUMMY_SRC_FILE, map, false);
		
		assertNotNull(out);
		assertTrue(out.length()>0);
		
		
		
	}

	/**
	 * @see junit.framework.TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * @see junit.framework.TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}
	

	public void testAllCases() {
		
		File base = new File(StringDecoder.decode(""));
		FileHeaderStore store = new FileHeaderStore();

		{
			File original = new File(base, StringDecoder.decode(""));
			File copy = new File(base, StringDecoder.decode(""));
			// The store location comes from getCachePath on the original and is resolved against
			// base.
			File storefile = new File(base,store.getCachePath(original));
			checkRoundTrip( original, copy, storefile, true);
		}
		{
			File original = new File(base, StringDecoder.decode(""));
			File copy = new File(base, StringDecoder.decode(""));
			File storefile = new File(base,store.getCachePath(original));
			checkRoundTrip( original, copy, storefile, false);
			// This call stores the file restored by the previous call, so it also checks that a
			// restored file can be stored again in the other mode.
			checkRoundTrip( original, copy, storefile, true);
		}
		
		{
			File original = new File(base, StringDecoder.decode(""));
			File copy = new File(base, StringDecoder.decode(""));
			File storefile = new File(base,store.getCachePath(original));
			
			checkRoundTrip( original, copy, storefile, true );
			checkRoundTrip( original, copy, storefile, false );
			checkRoundTrip( original, copy, storefile, true );
			checkRoundTrip( original, copy, storefile, false );
			
		}
		
		{
			File original = new File(base, StringDecoder.decode(""));
			File copy = new File(base, StringDecoder.decode(""));
			File storefile = new File(base,store.getCachePath(original));
			
			checkRoundTrip( original, copy, storefile, true );
			checkRoundTrip( original, copy, storefile, false );
		}

		
		{
			File original = new File(base, StringDecoder.decode(""));
			File copy = new File(base, StringDecoder.decode(""));
			File storefile = new File(base,store.getCachePath(original));
			
			checkRoundTrip( original, copy, storefile, false );
			checkRoundTrip( original, copy, storefile, true );
		}	

	}
	
	
}
