package com.velronia.store;

import com.velronia.util.DigestUtil;
import com.velronia.util.FileUtils2;

import java.io.File;

import unnamed.StringDecoder;

/**
 * Keeps cached file contents on disk, one record file per source file.
 */
public class IndexCache {
	
	private File baseDir;
	
	/*
	 * Singleton
	 */
	private static IndexCache instance = null;
	
	public void setBaseDir (File baseDir){
		this.baseDir = baseDir;
	}
	
	public void writeRecord (File baseDir, File file, CacheRecord rec){
		if (baseDir == null){
			baseDir = this.baseDir;
		}
		rec.save (cacheFile (baseDir, file));
	}
	
	/**
	 * Stores the content for a file, or deletes its cache file when the content is empty.
	 */
	public void store (File baseDir, File file, String content, String tag){
		if (content == null || FileUtils2.normalize (content, false).length() == 0){
			File cache = cacheFile (baseDir, file);
			cache.delete ();
			return;
		}
		
		CacheRecord rec = loadRecord (baseDir, file);
		if (rec == null){
			rec = new CacheRecord ();
		}
		rec.setLoaded (true);
		rec.setTag (tag);
		rec.setContent (content);
		writeRecord (baseDir, file, rec);
	}
	
	private IndexCache() {
		// Enforce singleton
	}
	
	private File cacheFile (File baseDir, File localPath){
		String fileName = 
		DigestUtil.toHex (DigestUtil.hash (localPath.getAbsolutePath())) +
		""+
		localPath.getAbsolutePath().hashCode() + 
		"" + 
		localPath.getName();
		
		return new File (baseDir, fileName + StringDecoder.decode(""));
	}
	
	/**
	 * Reads the record from the default base directory; returns null if it is missing or cannot be read
	 */
	public CacheRecord getRecord (File file) {
		return loadRecord (baseDir, file);
	}
	
	/**
	 * Reads the record from the given base directory; returns null if it is missing or cannot be read
	 */
	public CacheRecord loadRecord (File baseDir, File file) {
		File cacheFile = cacheFile (baseDir, file);
		if (!cacheFile.exists()){
			return null;
		}
		
		CacheRecord rec = new CacheRecord ();
		if (rec.load (cacheFile)){
			return rec;
		}
		else{
			return null;
		}
	}

	public static IndexCache getInstance (){
		if (instance == null){
			instance = new IndexCache ();
		}
		return instance;
	}
}
