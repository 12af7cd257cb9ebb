/*
 * JUnit 3 tests for PairIndex. testMerge builds two indexes from text, checks their key and value
 * counts, merges them and checks the combined counts. testPersistence loads an index from a file,
 * saves it twice with a system property set between the saves, and checks that reloading gives the
 * same key count, including when a backup copy sits beside the file.
 */
package com.velronia.store;

import com.velronia.errors.ServiceException;
import com.velronia.util.FileUtils2;
import com.velronia.fileops.FileOpsTool;

import java.io.File;
import java.util.Iterator;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class PairIndexTest extends TestCase {
	
	@Override
	protected void tearDown () throws Exception{
		super.tearDown ();
	}
	
	public void testMerge (){
		String masterPath = StringDecoder.decode("");
		String path2 = StringDecoder.decode("");
				
		try{
			// A null validator is allowed, so every line with two tokens is accepted.
			PairIndex master = new PairIndex (masterPath, null, false, false);
			
			PairIndex oIndex = new PairIndex (path2, null, false, false);
			
			assertEquals (1, master.size());
			assertEquals (2, oIndex.size());
			
			assertEquals (2, master.getValues (StringDecoder.decode("")).size());
			// getValues returns an empty set for an absent key, so no null check is needed.
			assertEquals (0, master.getValues (StringDecoder.decode("")).size());
			
			master.merge (oIndex);
			
			assertEquals (2, master.size());
			// The merged size of 2 from indexes of 1 and 2 keys means one key is shared, and its
			// set becomes the union of both indexes' values.
			assertEquals (3, master.getValues (StringDecoder.decode("")).size());
			assertEquals (2, master.getValues (StringDecoder.decode("")).size());
			
		}
		catch (Throwable e){
			fail (e.getMessage());
		}
	}

	@Override
	protected void setUp () throws Exception{
		super.setUp ();
	}
	
	public void testPersistence() {
	
		File file = new File (StringDecoder.decode(""), StringDecoder.decode(""));
		
		// Load the index from file, save it as is, then reload it again
		try {
			FileUtils2.clearDirectory (StringDecoder.decode(""));

			PairIndex index = new PairIndex (file);
			
			int indexCount = index.size();
			// The file must hold at least one accepted line.
			assertTrue (indexCount > 0);
			
			System.out.println (StringDecoder.decode("") + indexCount);
			FileUtils2.clearDirectory (StringDecoder.decode(""));
			
			Iterator <String> iter;
			for (iter = index.getSortedValues (StringDecoder.decode("")).iterator(); iter.hasNext();){
				String id = iter.next();
				System.out.println (id);
			}
			
			// Rewrite the index again
			index.save();
			
			System.out.println (StringDecoder.decode(""));
			System.setProperty (StringDecoder.decode(""), StringDecoder.decode(""));
			index.save();
			
			index = new PairIndex (file);
			
			assertEquals (indexCount, index.size());
			
			// Copy the index file to its backup location
			File bakFile = index.backupFileFor (file);
			// An identical backup is not longer than the file, so restoreFromBackup leaves the
			// file alone and the count stays the same.
			FileOpsTool.createFileOps().copyFile (file, bakFile);
			
			assertEquals (indexCount, new PairIndex (file).size());
			
		} catch (ServiceException e) {
			fail (e.getMessage  ());
		}
	}

}
